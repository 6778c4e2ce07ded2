/*
 * Collects imported cells by file row number in a sorted map and reads them by dense position, so
 * gaps in the row numbers disappear. For example, puts to rows 3 and 7 are read back as rows 0 and
 * 1.
 */
package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 导入文件的数据：列号 -> 单元格。put 用文件中的行号，读取时按行号顺序从0起编号，没有值的行（空行）不计
 */
public class ReportData {

	private final TreeMap<Integer, Map<String, CellValue>> rows = new TreeMap<Integer, Map<String, CellValue>>();

	/** 按行号排好的行，put 时作废 */
	private List<Map<String, CellValue>> list;

	public void put(int row, String columnId, CellValue value) {
		rows.computeIfAbsent(row, k -> new LinkedHashMap<String, CellValue>()).put(columnId, value);
		// Drops the cached list so that the next read sees the new row.
		list = null;
	}

	private List<Map<String, CellValue>> list() {
		if (list == null) {
			list = new ArrayList<Map<String, CellValue>>(rows.values());
		}
		return list;
	}

	public Map<String, CellValue> get(int row) {
		return list().get(row);
	}

	/** 没有时为 null */
	public CellValue get(int row, String columnId) {
		return row < rows.size() ? list().get(row).get(columnId) : null;
	}

	public int getSize() {
		return rows.size();
	}
}
