/*
 * Bean for one dis_template_info row plus its columns, as assembled by
 * DisCommonService.getTemplate. Its helper methods scan the column list in its stored order to
 * derive column subsets: business keys, physical columns, sublist columns and columns whose id
 * lacks the DIS_ prefix. getBussinessTName chooses between the ordinary table and the buffer
 * table. DisCommonService and EditorFactory build their SQL and forms from these results.
 */
package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模板（dis_template_info）及其列
 */
public class DisTemplateInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String templateId;

	private String templateName;

	private String ssId;

	private String tableName;

	private String bufferTableName;

	/**
	 * Only exactly "Y" routes data through bufferTableName in getBussinessTName.
	 */
	private String bufferFlag;

	/**
	 * Filter text with ${KEY} placeholders, which DisCommonHelper.buildTargetFilter expands.
	 */
	private String targetFilter;

	private String filterBrief;

	private String verifyScript;

	private String verifySp;

	private String selecteSql;

	private String bigData;

	private String addnewable;

	private String deleteable;

	private String canFindHistory;

	private String freqence;

	private String v0;

	private String v1;

	private String v7;

	private String v8;

	private String v9;

	/**
	 * Starts empty, so the filter helpers return empty lists instead of throwing before
	 * setColumnList is called.
	 */
	private List<DisTemplateColumn> disTemplateColumn = new ArrayList<DisTemplateColumn>();

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getBufferTableName() {
		return bufferTableName;
	}

	public void setBufferTableName(String bufferTableName) {
		this.bufferTableName = bufferTableName;
	}

	public String getBufferFlag() {
		return bufferFlag;
	}

	public void setBufferFlag(String bufferFlag) {
		this.bufferFlag = bufferFlag;
	}

	public String getTargetFilter() {
		return targetFilter;
	}

	public void setTargetFilter(String targetFilter) {
		this.targetFilter = targetFilter;
	}

	public String getFilterBrief() {
		return filterBrief;
	}

	public void setFilterBrief(String filterBrief) {
		this.filterBrief = filterBrief;
	}

	public String getVerifyScript() {
		return verifyScript;
	}

	public void setVerifyScript(String verifyScript) {
		this.verifyScript = verifyScript;
	}

	public String getVerifySp() {
		return verifySp;
	}

	public void setVerifySp(String verifySp) {
		this.verifySp = verifySp;
	}

	public String getSelecteSql() {
		return selecteSql;
	}

	public void setSelecteSql(String selecteSql) {
		this.selecteSql = selecteSql;
	}

	public String getBigData() {
		return bigData;
	}

	public void setBigData(String bigData) {
		this.bigData = bigData;
	}

	public String getAddnewable() {
		return addnewable;
	}

	public void setAddnewable(String addnewable) {
		this.addnewable = addnewable;
	}

	public String getDeleteable() {
		return deleteable;
	}

	public void setDeleteable(String deleteable) {
		this.deleteable = deleteable;
	}

	public String getCanFindHistory() {
		return canFindHistory;
	}

	public void setCanFindHistory(String canFindHistory) {
		this.canFindHistory = canFindHistory;
	}

	public String getFreqence() {
		return freqence;
	}

	public void setFreqence(String freqence) {
		this.freqence = freqence;
	}

	public String getV0() {
		return v0;
	}

	public void setV0(String v0) {
		this.v0 = v0;
	}

	public String getV1() {
		return v1;
	}

	public void setV1(String v1) {
		this.v1 = v1;
	}

	public String getV7() {
		return v7;
	}

	public void setV7(String v7) {
		this.v7 = v7;
	}

	public String getV8() {
		return v8;
	}

	public void setV8(String v8) {
		this.v8 = v8;
	}

	public String getV9() {
		return v9;
	}

	public void setV9(String v9) {
		this.v9 = v9;
	}

	public List<DisTemplateColumn> getDisTemplateColumn() {
		return disTemplateColumn;
	}

	/**
	 * getTemplate fills the list through this setter with rows sorted by VIEW_ORDER. The list is
	 * stored as given, so later changes to it show here.
	 */
	public void setColumnList(List<DisTemplateColumn> cols) {
		this.disTemplateColumn = cols;
	}

	/** 业务表：缓存型模板为缓存表 */
	public String getBussinessTName() {
		// Example: bufferFlag "Y" with buffer table X_BUF returns X_BUF, while null or "N" returns
		// tableName.
		return "Y".equals(bufferFlag) ? bufferTableName : tableName;
	}

	/** 业务主键列 */
	public List<DisTemplateColumn> getBussinessKey() {
		// Builds a fresh list on each call, in column-list order. DisCommonService's dataKey
		// overload relies on that order to pair comma-separated values with keys.
		List<DisTemplateColumn> keys = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn c : disTemplateColumn) {
			if (c.businessKey()) {
				keys.add(c);
			}
		}
		return keys;
	}

	/** 业务主键列号 */
	public List<String> getBusinessKeys() {
		List<String> keys = new ArrayList<String>();
		for (DisTemplateColumn c : getBussinessKey()) {
			keys.add(c.getColumnId());
		}
		return keys;
	}

	/** 业务表的物理列 */
	public List<DisTemplateColumn> getPhysColumns() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn c : disTemplateColumn) {
			// Every column counts except one whose bTNameCol is exactly "N", so a null flag
			// includes the column.
			if (!"N".equals(c.getbTNameCol())) {
				cols.add(c);
			}
		}
		return cols;
	}

	/** 子表列 */
	public List<DisTemplateColumn> getSublistCols() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn c : disTemplateColumn) {
			if (c.isSublistColumn()) {
				cols.add(c);
			}
		}
		return cols;
	}

	/** 列号不以 DIS_ 开头的列 */
	public List<DisTemplateColumn> findNoDisStartColumn2() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn c : disTemplateColumn) {
			// The prefix test is case-sensitive: DIS_STEP_ID is dropped, while dis_x is kept.
			if (!c.getColumnId().startsWith("DIS_")) {
				cols.add(c);
			}
		}
		return cols;
	}

	/** 按列号取列，没有时为 null */
	public DisTemplateColumn getColumn(String columnId) {
		// Linear scan that returns the first column with the id, so a duplicate id hides any later
		// column.
		for (DisTemplateColumn c : disTemplateColumn) {
			if (c.getColumnId().equals(columnId)) {
				return c;
			}
		}
		return null;
	}

}
