/*
 * Mutable holder for one validation target: the template id, table name, pks list, ssId, statField
 * with statPass and statNotPass, a record, and paTable, paTableSubField and paTableSubVal. Only
 * templateId, record and paTableSubVal can be read back through this class; the other fields have
 * setters alone.
 */
package jes.ioc.entity.validator;

import java.util.List;
import java.util.Map;

/**
 * 一次校验的对象：一条记录，或某主表记录的子表数据
 */
public class TemplateInfo {

	private String templateId;

	private String tableName;

	private List<String> pks;

	private String ssId;

	private String statField;

	private String statPass;

	private String statNotPass;

	/**
	 * Column id to value for the record being validated, stored exactly as passed in.
	 */
	private Map<String, Object> record;

	private String paTable;

	private String paTableSubField;

	private String paTableSubVal;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setPks(List<String> pks) {
		this.pks = pks;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public void setStatField(String statField) {
		this.statField = statField;
	}

	public void setStatPass(String statPass) {
		this.statPass = statPass;
	}

	public void setStatNotPass(String statNotPass) {
		this.statNotPass = statNotPass;
	}

	public Map<String, Object> getRecord() {
		return record;
	}

	public void setRecord(Map<String, Object> record) {
		this.record = record;
	}

	public void setPaTable(String paTable) {
		this.paTable = paTable;
	}

	public void setPaTableSubField(String paTableSubField) {
		this.paTableSubField = paTableSubField;
	}

	public String getPaTableSubVal() {
		return paTableSubVal;
	}

	public void setPaTableSubVal(String paTableSubVal) {
		this.paTableSubVal = paTableSubVal;
	}


}
