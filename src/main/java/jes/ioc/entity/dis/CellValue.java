/*
 * Immutable pair of an imported cell's text value and its type string.
 */
package jes.ioc.entity.dis;

/**
 * 导入文件中的一个单元格值及其值类型
 */
public class CellValue {

	private final String value;

	private final String type;

	public CellValue(String value, String type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
