/*
 * Holds a single-flow template's extra settings on top of DisTemplateInfo, so one object can be
 * passed wherever that template type is expected. It keeps the referenced flow id, the delete and
 * update button filters, the zipper flag, the monthly table-name prefix and two reserved values.
 * Only getTemplateId and getV1 carry @Override, and their values come from this class's own
 * fields.
 */
package jes.ioc.entity.dis.ext;

import jes.ioc.entity.dis.DisTemplateInfo;

/**********************************************************************
 * @articleName 单一流程模板额外配置
 * **********************************************************************
 */
public class DisExtSingleConfig extends DisTemplateInfo {

	/**
	 * Fixed version id, so serialized instances stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Because getTemplateId is overridden, a caller holding a DisTemplateInfo reference reads this
	 * field, not any value the parent keeps.
	 */
	private String templateId;
	
	//引用DisSingleFlow
	private String singleFlowId;
	
	//引用DisSingleStep
	private String deleteButtonFilter;
	
	//引用DisSingleStep
	private String updateButtonFilter;
	
	//单一流程模板拉链标识
	private String zipperFlag;
	
	//单一模板拉链时按月生成的表明前缀
	private String zipperTableName;
	
	//预留字段1
	private String v1;
	
	//预留字段2
	private String v2;

	/**
	 * Returns only this class's field, so the id must be set here for callers of the parent type
	 * to see it.
	 */
	@Override
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getSingleFlowId() {
		return singleFlowId;
	}

	public void setSingleFlowId(String singleFlowId) {
		this.singleFlowId = singleFlowId;
	}

	public String getDeleteButtonFilter() {
		return deleteButtonFilter;
	}

	public void setDeleteButtonFilter(String deleteButtonFilter) {
		this.deleteButtonFilter = deleteButtonFilter;
	}

	public String getUpdateButtonFilter() {
		return updateButtonFilter;
	}

	public void setUpdateButtonFilter(String updateButtonFilter) {
		this.updateButtonFilter = updateButtonFilter;
	}

	public String getZipperFlag() {
		return zipperFlag;
	}

	public void setZipperFlag(String zipperFlag) {
		this.zipperFlag = zipperFlag;
	}

	public String getZipperTableName() {
		return zipperTableName;
	}

	public void setZipperTableName(String zipperTableName) {
		this.zipperTableName = zipperTableName;
	}

	/**
	 * Also overridden: code that reads v1 through a DisTemplateInfo gets this field's value.
	 */
	@Override
	public String getV1() {
		return v1;
	}

	public void setV1(String v1) {
		this.v1 = v1;
	}

	public String getV2() {
		return v2;
	}

	public void setV2(String v2) {
		this.v2 = v2;
	}
	
}
