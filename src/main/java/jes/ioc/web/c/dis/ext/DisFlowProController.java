/*
 * Serves the screens of a flow-driven data-entry module, where each data template moves through
 * the steps of a workflow. The page handlers build their models as plain maps, filled from request
 * parameters, template column metadata, the step's action list and config values, and return the
 * result of merging those maps into classpath script templates. The ajax handlers page the task
 * list, save, delete and count records, and hand process switches to the action service. Each
 * handler that renders a page calls putHideItems, which reads the current step's JSON config to
 * hide grid or form items.
 */
package jes.ioc.web.c.dis.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.dis.tools.InitValueTool;
import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.dis.ext.DisFlowProService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PluginCaller;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.PluginService;
import jes.tools.EasyMap;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Step;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@SuppressWarnings({"unchecked","unused", "rawtypes"})
@Controller
public class DisFlowProController {
	// Used only in the catch blocks of saveDisData, singleProcessSwitch and deleteColumnDataBatch,
	// which log the exception and then return a fixed failure message.
	private static final Logger logger = Logger.getLogger(DisFlowProController.class);
	
	@Autowired
	private InstTreeService instTreeService;
	
	@Autowired
	private DisFlowProService disFlowProService;
	
	@Autowired
	private DisCommonService disCommonService;
	
	@Autowired
	private ActionService actionService;	
	
	@Autowired
	private DisDataWriteSubService disDataWriteSubService;
	
	@Autowired
	private PluginService pluginService;
	
	@Autowired
	private FlowService flowService;
	
	@Autowired
	private DictionaryService dictionaryService;
	
	// Read only in disDataList, where it is passed to Login.getCachedBank to look up the display
	// name of the requested instId.
	@Autowired
	private InstMapper instMapper;
	
	/**
	 * 工作流任务列表
	 * @param map
	 * @return
	 */
	@RequestMapping(value = "disFlowTaskList.do", params = "f=*.DIS0201")
	public String disFlowTaskList(ModelMap map,
			@RequestParam("ssId") String ssId,
			@RequestParam("flowId") String flowId,
			@RequestParam("stepId") String stepId,
			@RequestParam(value = "e", required = false, defaultValue = "L") String e,
			@RequestParam(value = "ttId",required = false) String ttId,
			@RequestParam(value = "templateId",required = false) String templateId,
			@RequestParam(value = "instId",required = false) String instId,
			@RequestParam(value = "dataDate",required = false) String dataDate) {
		// The same map collects the request values and is also the model for two template merges,
		// so each merge sees only the entries put before it.
		Map params = new HashMap<>();
		params.put("ssId", ssId);
		params.put("flowId", flowId);
		params.put("stepId", stepId);
		params.put("e", e);
		params.put("ttId", ttId);
		params.put("templateId", templateId);
		params.put("instId", instId);
		params.put("dataDate", dataDate);
		// The brief task list is scoped to the logged-in user's id, on top of the subsystem, flow
		// and step ids.
		params.put("briefTaskList", disFlowProService.getBriefTaskList(ssId, flowId, stepId, LoginManager.getUserId()));
		params.put("organList", instTreeService.makeAuthorityTree(ssId));
		params.put("actionList", actionService.getActionList(flowId, stepId));
		// Merged at this point, so the log window script does not see hideItems or alertConfig,
		// which are added below.
		params.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js",params));
		putHideItems(flowId, stepId, "taskGrid", params);
		// The confirm text comes from a per-subsystem key, for example ssId "X" reads
		// "X.DIS_SUBMIT_ALERT", with a built-in Chinese prompt used when the key is not
		// configured.
		params.put("alertConfig", JesConfig.getConfigValue(ssId+".DIS_SUBMIT_ALERT", "您确定要提交所选的数据吗"));

		map.put("content", TextTemplateUtil.mergingByClassPath("/vm/dis/ext/task/taskList.js",params));
		return "nojspHighcarts";
	}
	
	
	// Copies the "hidden" list of one target section of the step config into params as hideItems;
	// for config {"taskGrid":{"hidden":["a"]}} and target "taskGrid", hideItems becomes ["a"]. A
	// blank config, a missing target or a missing "hidden" leaves params unchanged. The step must
	// exist in the flow, and the target value must be a map and "hidden" a list, or the casts
	// fail.
	private void putHideItems(String flowId, String stepId, String target, Map<String, Object> params) {
		Step step = flowService.getFlow(flowId).getSteps().get(stepId);
		String config = step.getConfig();
		if(StringUtil.isNotBlank(config)) {
			Map<String,Object> configMap = StringUtil.mapFromjson(config);
			if(configMap.containsKey(target)) {
				Map<String,Object> item = (Map<String, Object>) configMap.get(target);
				if(item.containsKey("hidden")) {
					params.put("hideItems", (List) item.get("hidden"));
				}
			}
		}
	}


	@RequestMapping(value = "getDisFlowTaskList.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public Object getDisFlowTaskList(@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam Map<String, String> params) {
		// Paging data and total are computed from the same params map, so both queries see the
		// same filters.
		Map result = new HashMap<>();
		Login login = LoginManager.getLogin();
		// Login values are put after binding, so they replace any request parameter with the name
		// userId, instId or deptId.
		params.put("userId", login.getUserId());
		params.put("instId", login.getInstId());
		params.put("deptId", login.getUser().getDepartId());
		result.put("datas", disFlowProService.getFlowTaskList(start, limit, params));
		result.put("total", disFlowProService.getFlowTaskCount(params));
		return result;
	}
	
	/**
	 * 业务数据列表
	 * @param ssId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "disDataList.do", params = "f=*.DIS0201")
	@ResponseBody
	public String disDataList(@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("flowId") String flowId,
			@RequestParam("stepId") String stepId,
			@RequestParam(value = "e", required = false, defaultValue = "L") String e,
			@RequestParam(value = "ttId",required = false) String ttId,
			@RequestParam(value = "instId",required = false) String instId,
			@RequestParam(value = "dataDate",required = false) String dataDate) {
		// Builds the data grid script. Every template column goes into fields, but only columns
		// shown in the list also get a column script and a search condition.
		Map result = new HashMap<>();
		DisTemplateInfo template = this.disCommonService.getTemplate(templateId);
		List fields = new ArrayList<>();
		List columns = new ArrayList<>();
		List conditions = new ArrayList<>();
		
		for (DisTemplateColumn column : template.getDisTemplateColumn()) {
			Map columnParams = new HashMap<>();
			String columnId = column.getColumnId();
			fields.add(columnId);
			if(column.displayInList()){
				// Editable columns get an editor script named after their item type plus the
				// renderer from the column model; read-only columns get a renderer only when they
				// carry item type arguments.
				if(StringUtil.isY(column.getEditable())){
					Map columnModel = EditorFactory.getColumnModel(column);
					columnParams.put("editorJs", TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+column.getItemType()+".js",columnModel));
					columnParams.put("renderer", columnModel.get("rendererMap"));
				}else{
					if(!StringUtil.isBlank(column.getItemTypeArguments())){
						disCommonService.getRenderer(columnParams,column);
					}
				}
				columnParams.put("dataIndex", columnId);
				columnParams.put("text", column.getColNameOrId());	
				columns.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js",columnParams));
				conditions.add(new EasyMap()
					.putValue("text", column.getDisplayName())
					.putValue("code", columnId)
					.putValue("type", column.getItemTypeArguments())
					.putValue("itemType", column.getItemType())
					.putValue("defaultCompare", column.getDefaultCompare())
				);			
			}
		}
		result.put("v0", template.getV0());
		result.put("ssId", ssId);
		result.put("flowId", flowId);
		result.put("stepId", stepId);
		result.put("e", e);
		result.put("fields", fields);
		result.put("columns", columns);
		result.put("conditions", conditions);
		result.put("businessKey", template.getBusinessKeys());
		result.put("bKeys", template.getBussinessKey());
		// The byte-length check script is given JES_BYTE_CODE, or 2 when that key is not
		// configured.
		result.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", new EasyMap().putValue("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L))));
		result.put("addNewAble", template.getAddnewable());
		result.put("deleteAbled", template.getDeleteable());
		result.put("canFindHistory",template.getCanFindHistory());
		result.put("exportWay", JesConfig.getConfigValue(ssId+".EXPORT_WAY", "add"));
		result.put("actionList", actionService.getActionList(flowId, stepId));		
		// These three windows are merged with result as it stands now, so they do not see
		// hideItems, ttId, templateName, instName or alertConfig, which are put later.
		result.put("uploadWin", TextTemplateUtil.mergingByClassPath("/vm/dis/uploadWin.js", result));
		result.put("uploadWinLog", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", result));
		result.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js", result));
		
		putHideItems(flowId, stepId, "dataGrid", result);
		
		if(StringUtil.isNotBlank(ttId)){
			result.put("ttId", ttId);
			result.put("ttName", "");
		}
		if(StringUtil.isNotBlank(templateId)){
			result.put("templateId", templateId);
			result.put("templateName", template.getTemplateName());
		}
		if(StringUtil.isNotBlank(instId)){
			result.put("instId", instId);
			// The instId must be present in the cached bank map, since getInstName is called on
			// the lookup result.
			result.put("instName", Login.getCachedBank(instMapper).get(instId).getInstName());
		}
		result.put("alertConfig", JesConfig.getConfigValue(ssId+".DIS_SUBMIT_ALERT", "您确定要提交所选的数据吗"));

		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/task/dataList.js", result);
	}

	/**
	 * 业务数据编辑
	 * @param formData
	 * @param ssId
	 * @param templateId
	 * @param flowId
	 * @param stepId
	 * @param checkMode
	 * @param editMode
	 * @return
	 */
	@RequestMapping(value = "disDataEdit.do", params = "f=*.DIS0201")
	@ResponseBody
	public String disDataEdit(@RequestBody Map<String, Object> formData,
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("flowId") String flowId,
			@RequestParam("stepId") String stepId,
			@RequestParam(value = "c", required = false, defaultValue = "Y") String checkMode,
			@RequestParam(value = "e", required = false, defaultValue = "L") String editMode) {
		// Builds the edit form for one record in one of three modes taken from "e": A adds, L
		// views and E edits.
		DisTemplateInfo template = disCommonService.getTemplate(templateId);
		List disTemplateColumn = template.getDisTemplateColumn();
		String dataKey = null;
		Map record =  null;
		// In add mode the record starts with only the bank id and data date from the form and no
		// data key; otherwise the stored record is loaded from the business table using the posted
		// values, and its key is built from the business key columns.
		if("A".equals(editMode)){
			record = new HashMap<>();
			record.put(InitValueTool.INIT_BANK_ID, formData.get("instId"));
			record.put(InitValueTool.INIT_DATA_DATE,formData.get("dataDate"));
		}else{
			record = disCommonService.getTmplateRecord(template.getBussinessTName(),disTemplateColumn,formData);
			dataKey = getDataKey(templateId,record);
		}
		Map columnDesc = new HashMap<>();
		Map<String, List<String>> columnJsMap = new LinkedHashMap<>();
		for (Object column : disTemplateColumn) {
			DisTemplateColumn dcColumn = (DisTemplateColumn) column;
			// Columns with no item type get no field script at all.
			if(!StringUtil.isBlank(dcColumn.getItemType())){
				Map fieldModel = EditorFactory.getFieldModel(dcColumn,record);
				if (StringUtil.isNotBlank(dataKey)) {
					fieldModel.put("dataKey", dataKey);
				}
				fieldModel.put("templateId", templateId);
				// Columns whose id starts with "DIS_", or that are not shown in the card, are
				// still rendered, but as hidden fields.
				if(StringUtil.isBlank(dcColumn.getItemType())||dcColumn.getColumnId().startsWith("DIS_")||!dcColumn.displayInCard()){
					fieldModel.put("hidden", true);
				}else{
					// In L mode every visible field is read-only. In E mode a field is read-only
					// when the column is not editable, or when its editable flag is "A" and the
					// record's DIS_DATA_FROM is "ETL". In A mode visible fields stay editable.
					if("L".equals(editMode)){
						fieldModel.put("readOnly", true);
						fieldModel.put("view", "Y");
					}else if("E".equals(editMode)&&
							(!dcColumn.editable()||
							    ("A".equals(dcColumn.getEditable())&&"ETL".equals(record.get("DIS_DATA_FROM"))))){
						fieldModel.put("readOnly", true);
					}
				}
				String dataDesc = dcColumn.getDataDesc();
				if(StringUtil.isNotBlank(dataDesc)){
					columnDesc.put(dcColumn.getColumnId(), dataDesc);
				}
				// Field scripts are grouped by item group, so the form can lay out each group
				// together.
				addColumnJs(columnJsMap, dcColumn, fieldModel);
			}
		}
		Map result = new HashMap<>();
		// Only columns with a non-blank data description appear in this JSON map.
		result.put("columnDesc", StringUtil.jsonFromObject(columnDesc));
		result.put("columnJsMap", columnJsMap);
		result.put("record", record);
		result.put("bKeys", template.getBussinessKey());
		if(StringUtil.isNotBlank(dataKey)){
			result.put("dataKey", dataKey);
		}
		result.put("v0", template.getV0());
		result.put("ssId", ssId);
		result.put("flowId", flowId);
		result.put("stepId", stepId);
		result.put("c", checkMode);
		result.put("e", editMode);
		result.put("exValid", disCommonService.getExValidJS(templateId,ssId));
		result.put("exListener", disCommonService.getExListenerJS(templateId,ssId));
		// The client-side check flag is read per subsystem and defaults to "N".
		result.put("jsCheckFlag", JesConfig.getConfigValue(ssId+".JS_CHECK_PASS", "N"));
		result.put("actionList", actionService.getActionList(flowId, stepId));	
		
		putHideItems(flowId, stepId, "form", result);
		
		result.put("alertConfig", JesConfig.getConfigValue(ssId+".DIS_SUBMIT_ALERT", "您确定要提交所选的数据吗"));
		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/task/dataEdit.js", result);
	}

	@RequestMapping(value = "saveDisData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public EasyResult4FormSubmit saveDisData(
			@RequestParam MultiValueMap<String, Object> formParams,
			@RequestParam("ssId") String ssId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("instId") String instId,
			@RequestParam("templateId") String templateId,
			@RequestParam(value = "flowId",required = false) String flowId,
			@RequestParam(value = "stepId",required = false) String stepId,
			@RequestParam("e") String editMode) {
		try {
			// DIS_USER, DIS_DATA_DATE and DIS_BANK_ID are set after conversion, so posted values
			// with those names are replaced by the login user and the request's date and bank.
			final Map record = disDataWriteSubService.getConvertValueMap(formParams);
			record.put("DIS_USER", LoginManager.getLogin().getUserId());
			record.put("DIS_DATA_DATE", dataDate);
			record.put("DIS_BANK_ID", instId);
			int count = 0;
			String retMsg = "保存业务数据成功！";
			if("A".equals(editMode)){
				count = this.disFlowProService.insertRecord(templateId, instId, dataDate, flowId, stepId, record);
				// An insert count of -1 means a record with the same key already exists, and the
				// save is reported as failed with a prompt to change the key.
				if(-1 == count){
					return new EasyResult4FormSubmit(false, "该数据已经存在，请修改主键");
				}
			}else{
				count = disCommonService.saveUpdateDataWrite(templateId, record);
				// Update plugins run only when the subsystem flag UPDATE_DATA_PLUGIN_FLAG is "Y";
				// the default is "N".
				if((StringUtil.isY(JesConfig.getConfigValue(ssId+".UPDATE_DATA_PLUGIN_FLAG", "N")))){
					// The user id is read once and held in a final variable so the anonymous
					// plugin caller can use it, as it does the final record.
					final String userId = LoginManager.getUserId();
					pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>(){
						@Override
						public void call(DisUpdateDataPlugin plugin) {
							plugin.updateDataTrigger(templateId, instId, dataDate, userId, record);
						}						
					});
				}
			}
			EasyResult4FormSubmit result = new EasyResult4FormSubmit(true, retMsg);
			// Verification and the re-read of DIS_VERIFY_STATUS happen only when at least one row
			// was written.
			if(0<count){
				disDataWriteSubService.singleVerify(templateId, instId, dataDate, record);
				DisTemplateInfo template = disCommonService.getTemplate(templateId);
				List disTemplateColumn = template.getDisTemplateColumn();
				Map tmplateRecord = disCommonService.getTmplateRecord(template.getBussinessTName(),disTemplateColumn,record);
				result.put("DIS_VERIFY_STATUS", tmplateRecord.get("DIS_VERIFY_STATUS"));
			}
			// The response always carries the record's data key and "E", so after a save in add
			// mode the form is marked as being in edit mode.
			result.put("dataKey", getDataKey(templateId,record));
			result.put("e", "E");			
			return result;
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false, "保存业务数据失败！");
		}
	}

	@RequestMapping(value = "singleProcessSwitch.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public Object singleProcessSwitch(@RequestBody List<Map<String, Object>> pkObjs, @RequestParam Map params){
		try {
			// The request parameters become the action context, and the posted rows go in as
			// pkObjs with single set to "Y".
			ActionContext instance = ActionContext.getInstance();
			instance.putAll(params);
			instance.remove("tableName"); // 表名与主键条件不取自请求：数据由触发器按 pkObjs 处理
			instance.remove("pkParams");
			instance.put("pkObjs", pkObjs);
			instance.put("single", "Y");

			ResultMsg msg = this.actionService.processSwitch(instance);
			// Success returns a plain text message; a failed result returns the ResultMsg itself,
			// and an exception returns a fixed failure text.
			if(msg.isSuccess()){
				return "操作成功";
			}
			return msg;
		} catch (Exception e) {
			logger.error("操作失败", e);
			return "操作失败";
		}
	}

	@RequestMapping(value = "deleteDisDatas.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String deleteColumnDataBatch(@RequestBody List<Map<String, String>> rows,
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("flowId") String flowId,
			@RequestParam("stepId") String stepId) {
		try {
			// The service takes bankId before dataDate, the reverse of the request parameter
			// order; its string result is returned as is.
			return disFlowProService.deleteRecord(rows,templateId,bankId,dataDate,flowId,stepId);
		} catch (Exception e) {
			logger.error("删除业务数据失败！", e);
			return "删除业务数据失败！";
		}
	}
	
	@RequestMapping(value = "getRecordTotal.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public List<Map<String, Object>> getRecordTotal(
			@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("flowId") String flowId) {
		// Operation totals come first, then a separator row whose KEY is "-", then the per-step
		// totals; the list from getRecordOperateTotal must allow add.
		List result = disCommonService.getRecordOperateTotal(templateId, bankId, dataDate);
		result.add(new EasyMap().putValue("KEY", "-"));
		result.addAll(disFlowProService.getStepTotal(templateId, bankId, dataDate, flowId));
		return result;
	}

	/**
	 * private method
	 */	
	private void addColumnJs(Map<String, List<String>> columnJsMap, DisTemplateColumn column, Map<String, Object> model) {
		// A blank group is normalised to null so that blank and absent groups share one entry
		// under the null key, which LinkedHashMap allows; groups keep the order in which they are
		// first seen.
		String itemGroup = column.getItemGroup();
		if(null != itemGroup && StringUtil.isBlank(itemGroup))itemGroup = null;
		
		List<String> list = columnJsMap.get(itemGroup);
		
		if (null == list) {
			list = new ArrayList<String>();
			columnJsMap.put(itemGroup, list);
		}
		String itemJs = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+column.getItemType()+".js", model);
		list.add(itemJs);
	}
	
	// Joins the record's values for the template's business key columns with commas, so keys A and
	// B with values 1 and x give ",1,x", and deleting the first character leaves "1,x". A missing
	// value is appended as "null". The template needs at least one business key, since
	// deleteCharAt(0) throws on an empty builder.
	private String getDataKey(String templateId, Map<String, Object> formData){
		List bussinessKeys = disCommonService.getTemplate(templateId).getBussinessKey();
		StringBuilder dataKey = new StringBuilder();
		for (Object bKey : bussinessKeys) {
			DisTemplateColumn bKeyColumn = (DisTemplateColumn)bKey;
			dataKey.append(",").append(formData.get(bKeyColumn.getColumnId()));
		}
		dataKey.deleteCharAt(0);
		return dataKey.toString();
	}

}
