/*
 * Bean for one template column row, filled by BeanPropertyRowMapper in
 * DisCommonService.getTemplate. Yes/no attributes are stored as the raw column text and read
 * through boolean helpers that accept only "Y". Columns sort by viewOrder, which getTemplate also
 * uses as its query order.
 */
package jes.ioc.entity.dis;

/**
 * 模板列（dis_template_column）
 */
public class DisTemplateColumn implements Comparable<DisTemplateColumn>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String columnId;

	private String columnName;

	private String displayName;

	/**
	 * Raw flag; businessKey() turns it into a boolean that is true only for "Y".
	 */
	private String businessKey;

	/**
	 * Exactly "N" marks the column as not physical, as DisTemplateInfo.getPhysColumns reads it;
	 * null counts as physical.
	 */
	private String bTNameCol;

	/**
	 * Editor type; the values the shown code checks are combo, mcombo, sublistwinfield and
	 * formSub.
	 */
	private String itemType;

	/**
	 * Its meaning depends on itemType: a dictionary code for combo and mcombo, and a sub-template
	 * id for sublistwinfield and formSub.
	 */
	private String itemTypeArguments;

	private String editable;

	private String displayInList;

	private String displayInCard;

	private String dataDesc;

	private String defaultCompare;

	private String verifyScript;

	private String verifyType;

	/**
	 * A keyword or literal that InitValueTool.getInitValue resolves when a form field has no
	 * value.
	 */
	private String initValue;

	private String valueType;

	/**
	 * Primitive length limit; getTemplate's mapper turns a NULL in the database into 0 here
	 * instead of failing.
	 */
	private int maxLength;

	private int minLength;

	private int maxDigit;

	private String itemGroup;

	/**
	 * Sort key for compareTo, and the VIEW_ORDER column that getTemplate sorts by.
	 */
	private int viewOrder;

	private String v3;

	private String bankColumn;

	private String dataDateColumn;

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getbTNameCol() {
		return bTNameCol;
	}

	public void setbTNameCol(String bTNameCol) {
		this.bTNameCol = bTNameCol;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemTypeArguments() {
		return itemTypeArguments;
	}

	public void setItemTypeArguments(String itemTypeArguments) {
		this.itemTypeArguments = itemTypeArguments;
	}

	public String getEditable() {
		return editable;
	}

	public void setEditable(String editable) {
		this.editable = editable;
	}

	public String getDisplayInList() {
		return displayInList;
	}

	public void setDisplayInList(String displayInList) {
		this.displayInList = displayInList;
	}

	public String getDisplayInCard() {
		return displayInCard;
	}

	public void setDisplayInCard(String displayInCard) {
		this.displayInCard = displayInCard;
	}

	public String getDataDesc() {
		return dataDesc;
	}

	public void setDataDesc(String dataDesc) {
		this.dataDesc = dataDesc;
	}

	public String getDefaultCompare() {
		return defaultCompare;
	}

	public void setDefaultCompare(String defaultCompare) {
		this.defaultCompare = defaultCompare;
	}

	public String getVerifyScript() {
		return verifyScript;
	}

	public void setVerifyScript(String verifyScript) {
		this.verifyScript = verifyScript;
	}

	public String getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	public String getInitValue() {
		return initValue;
	}

	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxDigit() {
		return maxDigit;
	}

	public void setMaxDigit(int maxDigit) {
		this.maxDigit = maxDigit;
	}

	public String getItemGroup() {
		return itemGroup;
	}

	public void setItemGroup(String itemGroup) {
		this.itemGroup = itemGroup;
	}

	public int getViewOrder() {
		return viewOrder;
	}

	public void setViewOrder(int viewOrder) {
		this.viewOrder = viewOrder;
	}

	public String getV3() {
		return v3;
	}

	public void setV3(String v3) {
		this.v3 = v3;
	}

	public void setBankColumn(String bankColumn) {
		this.bankColumn = bankColumn;
	}

	public void setDataDateColumn(String dataDateColumn) {
		this.dataDateColumn = dataDateColumn;
	}

	/**
	 * The test is case-sensitive: "y", "1" and null all give false, and the other flag helpers
	 * below follow the same rule.
	 */
	public boolean businessKey() {
		return "Y".equals(businessKey);
	}

	public boolean editable() {
		return "Y".equals(editable);
	}

	public boolean displayInList() {
		return "Y".equals(displayInList);
	}

	public boolean displayInCard() {
		return "Y".equals(displayInCard);
	}

	/** 子表列 */
	public boolean isSublistColumn() {
		return "sublistwinfield".equals(itemType);
	}

	/** 列名，没有时为列号 */
	public String getColNameOrId() {
		// A null, empty or whitespace-only name falls back to the id. A name with surrounding
		// spaces is returned untrimmed.
		return columnName == null || columnName.trim().isEmpty() ? columnId : columnName;
	}

	@Override
	public int compareTo(DisTemplateColumn o) {
		// Integer.compare avoids the overflow that subtracting extreme viewOrder values could
		// produce. Equal viewOrder values compare as 0.
		return Integer.compare(viewOrder, o.viewOrder);
	}

}
