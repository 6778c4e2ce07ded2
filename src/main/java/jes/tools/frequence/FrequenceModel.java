package jes.tools.frequence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面用的频度选项
 */
public class FrequenceModel {

	/** [{key, value}] */
	public static Object getFreqs(String ssId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (FrequenceType t : FrequenceType.values()) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("key", t.getCode());
			m.put("value", t.getText());
			list.add(m);
		}
		return list;
	}

	/** 代码 -> 名称 */
	public static Object getFreqsMap(String ssId) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (FrequenceType t : FrequenceType.values()) {
			map.put(t.getCode(), t.getText());
		}
		return map;
	}
}
