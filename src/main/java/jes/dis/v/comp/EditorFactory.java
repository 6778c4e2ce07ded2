/*
 * Builds the property maps that column editors render, for grid columns and for form fields, from
 * a template column and optionally a record. Dictionary-backed columns take their options from the
 * dictionary cache, and sublist and formSub columns look up their sub-template through
 * DisCommonService. The services live in static fields filled by Spring setter injection, so the
 * static methods work only after this component has been created.
 */
package jes.dis.v.comp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import jes.dis.tools.InitValueTool;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

/**
 * 列编辑器（vm/dis/template/editor/&lt;itemType&gt;.js）的模型
 */
@Component
public class EditorFactory {

	/**
	 * Static so that the static builders can reach it; it is set once by the autowired setter
	 * below.
	 */
	private static DictionaryService dictionaryService;

	private static DisCommonService commonService;

	@Autowired
	public void setDictionaryService(DictionaryService service) {
		dictionaryService = service;
	}

	@Autowired
	public void setCommonService(DisCommonService service) {
		commonService = service;
	}

	/**
	 * 列表列的模型：columnId、text、itemType、itemTypeArguments、maxLength、allowBlank；
	 * 字典列另有 store（[[代码, 名称]] 的 JSON）与 rendererMap（代码 -> 名称的 JSON），多选字典列有 delimiter；
	 * 子列表列有 subSsId（子表模板的子系统）
	 */
	public static Map<String, Object> getColumnModel(DisTemplateColumn column) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("columnId", column.getColumnId());
		model.put("text", column.getColNameOrId());
		model.put("itemType", column.getItemType());
		model.put("itemTypeArguments", column.getItemTypeArguments());
		model.put("maxLength", column.getMaxLength());
		// Business-key columns are required; every other column allows a blank value.
		model.put("allowBlank", !column.businessKey());
		String type = column.getItemType();
		// combo and mcombo columns with a dictionary code get both a store array for the picker
		// and a code-to-name map for display.
		if (("combo".equals(type) || "mcombo".equals(type)) && StringUtil.isNotBlank(column.getItemTypeArguments())) {
			List<Map<String, Object>> items = dictionaryService.getDictListFromCache(column.getItemTypeArguments());
			Object[][] store = new Object[items.size()][];
			// A LinkedHashMap keeps the dictionary's order in the JSON. Example: items [{key:"01",
			// value:"Yes"}] give store [["01","Yes"]] and rendererMap {"01":"Yes"}.
			Map<Object, Object> renderer = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < items.size(); i++) {
				store[i] = new Object[] { items.get(i).get("key"), items.get(i).get("value") };
				renderer.put(items.get(i).get("key"), items.get(i).get("value"));
			}
			model.put("store", StringUtil.jsonFromObject(store));
			model.put("rendererMap", StringUtil.jsonFromObject(renderer));
			if ("mcombo".equals(type)) {
				model.put("delimiter", ",");
			}
		}
		if ("sublistwinfield".equals(type) && StringUtil.isNotBlank(column.getItemTypeArguments())) {
			DisTemplateInfo sub = commonService.getTemplate(column.getItemTypeArguments());
			// A missing sub-template leaves subSsId null instead of failing.
			model.put("subSsId", sub == null ? null : sub.getSsId());
		}
		return model;
	}

	/**
	 * 表单项的模型：列表列的模型加 fieldLabel 与 value（记录中的值；没有时按列的初始值，
	 * 以记录中的 INIT_BANK_ID、INIT_DATA_DATE 计算）
	 */
	public static Map<String, Object> getFieldModel(DisTemplateColumn column, Map<String, Object> record) {
		Map<String, Object> model = getColumnModel(column);
		model.put("fieldLabel", column.getColNameOrId());
		// With a null record the value stays null. The initial-value branch also needs a record,
		// so such a field starts as an empty string.
		Object value = record == null ? null : record.get(column.getColumnId());
		// An initial value applies only when the stored value is empty and the column defines one.
		// The bank and data date come from the INIT_ keys placed in the record, and an initValue
		// of uuId yields a new UUID on each call.
		if (StringUtil.isEmpty(value) && StringUtil.isNotBlank(column.getInitValue()) && record != null) {
			InitValueTool tool = new InitValueTool((String) record.get(InitValueTool.INIT_BANK_ID),
					(String) record.get(InitValueTool.INIT_DATA_DATE), column.getItemTypeArguments());
			value = tool.getInitValue(column.getInitValue());
		}
		// value is always a string, and valueJson is that same string JSON-encoded for embedding
		// in script.
		model.put("value", value == null ? "" : value.toString());
		model.put("valueJson", StringUtil.jsonFromObject(model.get("value")));
		// A formSub column names its sub-template in itemTypeArguments.
		if ("formSub".equals(column.getItemType()) && StringUtil.isNotBlank(column.getItemTypeArguments())) {
			model.put("subFields", getSubFields(column.getItemTypeArguments(), record));
		}
		return model;
	}

	/**
	 * 表单子表（formSub）的字段：子表模板的非 DIS_ 列，名为“子表模板.列”，值取自按子表业务主键（取记录中的同名值）找到的子表记录
	 */
	private static List<Map<String, Object>> getSubFields(String subTemplateId, Map<String, Object> record) {
		// Returns an empty list, not null, when the sub-template does not exist.
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		DisTemplateInfo sub = commonService.getTemplate(subTemplateId);
		if (sub == null) {
			return fields;
		}
		// The sub-template's key columns take same-named values from the parent record. A null
		// record makes all of them null, and getTmplateRecord then returns null, so no sub-row is
		// found.
		Map<String, Object> where = new HashMap<String, Object>();
		for (String key : sub.getBusinessKeys()) {
			where.put(key, record == null ? null : record.get(key));
		}
		Map<String, Object> row = commonService.getTmplateRecord(sub.getBussinessTName(), sub.getBussinessKey(), where);
		for (DisTemplateColumn col : sub.findNoDisStartColumn2()) {
			Map<String, Object> field = new HashMap<String, Object>();
			// Field names are qualified with the sub-template id, for example SUB1.AMOUNT, which
			// keeps them apart from the parent's own column ids.
			field.put("name", subTemplateId + "." + col.getColumnId());
			field.put("fieldLabel", col.getColNameOrId());
			Object v = row == null ? null : row.get(col.getColumnId());
			// With no matching sub-record, every field's valueJson is an empty JSON string.
			field.put("valueJson", StringUtil.jsonFromObject(v == null ? "" : v.toString()));
			fields.add(field);
		}
		return fields;
	}
}
