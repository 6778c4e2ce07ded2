/*
 * Reads dictionary items from jes_dictionary on every call, in ITEM_ORDER then ITEM_KEY order, and
 * reshapes each into a map with keys key, value, V1 and V2. getDictMapFromCache builds on the list
 * and indexes it by key.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据字典（jes_dictionary）
 */
@Service
public class DictionaryService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 字典项 [{key, value, V1, V2}]，按顺序 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getDictListFromCache(String dictId) {
		List<T> items = new ArrayList<T>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(
				"select ITEM_KEY, ITEM_VALUE, V1, V2 from jes_dictionary where DICT_ID=? order by ITEM_ORDER, ITEM_KEY",
				dictId)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("key", row.get("ITEM_KEY"));
			item.put("value", row.get("ITEM_VALUE"));
			item.put("V1", row.get("V1"));
			item.put("V2", row.get("V2"));
			// Each element is a LinkedHashMap whatever type T the caller chooses.
			items.add((T) item);
		}
		return items;
	}

	/** 字典项，以 key 为键 */
	@SuppressWarnings("unchecked")
	public <V> Map<String, V> getDictMapFromCache(String dictId) {
		Map<String, V> map = new LinkedHashMap<String, V>();
		for (Object o : getDictListFromCache(dictId)) {
			Map<String, Object> item = (Map<String, Object>) o;
			// A later item with the same key replaces an earlier one. A non-String ITEM_KEY fails
			// the cast.
			map.put((String) item.get("key"), (V) item);
		}
		return map;
	}
}
