package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入文件的数据：行（从0起）-> 列号 -> 单元格
 */
public class ReportData {

	private final List<Map<String, CellValue>> rows = new ArrayList<Map<String, CellValue>>();

	public void put(int row, String columnId, CellValue value) {
		while (rows.size() <= row) {
			rows.add(new LinkedHashMap<String, CellValue>());
		}
		rows.get(row).put(columnId, value);
	}

	public Map<String, CellValue> get(int row) {
		return rows.get(row);
	}

	/** 没有时为 null */
	public CellValue get(int row, String columnId) {
		return row < rows.size() ? rows.get(row).get(columnId) : null;
	}

	public int getSize() {
		return rows.size();
	}
}
