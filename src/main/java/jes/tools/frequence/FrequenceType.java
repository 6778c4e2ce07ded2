package jes.tools.frequence;

/**
 * 数据频度
 */
public enum FrequenceType {
	day("D", "日"), week("W", "周"), month("M", "月"), quarter("Q", "季"), halfyear("H", "半年"), year("Y", "年");

	private final String code;

	private final String text;

	FrequenceType(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	/** 按代码或名称取频度，未知时为日 */
	public static FrequenceType getTypeByString(String s) {
		for (FrequenceType t : values()) {
			if (t.code.equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) {
				return t;
			}
		}
		return day;
	}
}
