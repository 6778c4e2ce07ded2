/*
 * Spring MVC controller for single-table business data that runs through a workflow. It renders
 * grid, insert, view and update pages as JavaScript text merged from classpath templates, and
 * handles save, delete, verify, import and export requests. Page builders load the template
 * definition, turn each template column into column or field script through setListValue or
 * EditorFactory, group fields by item group, and attach flow step names and actions from
 * flowService and actionService. Save handlers flatten the multi-valued form into one map, stamp
 * DIS_ system fields, write the row and its form sub-records, then verify it and store PASS or
 * NOPASS. Several entry points build a parameter map and call getSingleViewPage or
 * getSingleSoloUpdatePage directly, so the keys those two methods read form a shared contract.
 */
package jes.ioc.web.c.dis.ext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.dis.tools.InitValueTool;
import jes.dis.v.comp.EditorFactory;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.dao.dis.ext.DisExtSingleConfigMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ext.DisExtSingleUtil;
import jes.ioc.entity.validator.TemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.dis.DisTemplateColumnService;
import jes.ioc.s.dis.DisTemplateInfoService;
import jes.ioc.s.dis.ext.DisExtSingleConfigService;
import jes.ioc.s.dis.ext.DisTigerFlowService;
import jes.ioc.s.dis.ext.DisTigerVerifyService;
import jes.ioc.s.dis.ext.ImportExportService;
import jes.ioc.s.validator.ValidatorHelper;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.entity.Inst;
import jes.pub.model.ButtonModel;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.tools.EasyMap;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;
import jes.vine.entity.Flow;
import jes.vine.entity.Step;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 单表审核
 */
@Controller
public class DisTigerFlowController {

	private static final Logger logger = Logger.getLogger(DisTigerFlowController.class);
	
	@Autowired
	private DisExtSingleConfigService disExtSingleConfigService;
	@Autowired
	private JesScriptService jesScriptService;
	
	@Autowired
	private JdbcSupportDAO jdbcSupportDao;
	
	@Autowired
	private DisTemplateInfoService disTemplateInfoService;
	@Autowired
	private DisTemplateColumnService disTemplateColumnService;
	
	@Autowired
	private DisTemplateColumnMapper disTemplateColumnMapper;
	
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private InstMapper instMapper;
	
	@Autowired
	private DisCommonService commonService;
	@Autowired
	private CommonMapper commonMapper;
	@Autowired
	private DisDataWriteSubService disDataWriteSubService;
	/**
	 * Fills insert-time parameters for singleSaveSoloDataWrite, with a separate method for
	 * inst_auth templates.
	 */
	@Autowired
	private DisTigerFlowService disTigerFlowService;
	/**
	 * Provides the action list of a flow step, used both to render action buttons and, in
	 * updateSingleSoloDataWrite, to move a record to another step through processSwitch.
	 */
	@Autowired
	private ActionService actionService;
	/**
	 * Resolves a flow id to its Flow, whose steps feed the step-name renderers and whose first
	 * step decides the initial status of inserted rows.
	 */
	@Autowired
	private FlowService flowService;
	
	@Autowired
	private ExcelExportService excelExportService;
	@Autowired
	private ImportExportService importExportService;
	
	@Autowired
	private ButtonService buttonService;
	
	@Autowired
	private DisExtSingleConfigMapper disExtSingleConfigMapper;
	
	/**
	 * Runs single-record and data-set verification and pages the stored verify messages for
	 * getSingleVerifyInfoList.
	 */
	@Autowired
	private DisTigerVerifyService disTigerVerifyService;
	
	/**
	 * Runs disAsynVerify's verification on another thread.
	 */
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private ValidatorHelper validatorHelper;
	
	/**
	 * 单表审核(空白页面)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "singleTableAudit.do", params = "f=*.DIS0403")
	public String gotoPage(ModelMap modelMap,
						   @RequestParam("templateId") String templateId,
						   @RequestParam("ssId") String ssId,
						   @RequestParam(value="stepId", required=false) String stepId,
						   @RequestParam Map<String,String> allParamMap) {
		
		//需要隐藏的字段，从当前子系统的配置中读取
		String commonFieldHide = JesConfig.getConfigValue(ssId+".COMMON_FIELD_HIDE", "");
		// Renders the audit grid page: column script, search conditions, flow step names and the
		// step's actions are merged into singleTableAudit.js and returned under content. The
		// subsystem's COMMON_FIELD_HIDE value is split on commas into column ids to hide, so
		// ID_NO,PHONE yields two ids and a value without commas is taken whole. Entries are not
		// trimmed, so a space after a comma becomes part of the next id.
		Set setHide = new HashSet();
		if(StringUtil.isNotBlank(commonFieldHide)){
			if (commonFieldHide.indexOf(",")!=-1) {
				String[] split = commonFieldHide.split(",");
				for (String s : split) {
					setHide.add(s);
				}
			}else{
				setHide.add(commonFieldHide);
			}
		}
		
		List<Map> actionlist = new ArrayList<Map>();
		// The template supplies columns, business keys and table name, and the single-table config
		// stored under the same template id supplies the workflow id.
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		// setListValue fills these three lists together: storeFiledList gets every column id,
		// columnList the column script of list-visible columns, and colList the search-condition
		// entries for those columns.
		List<String> storeFiledList = new ArrayList<>();
		List<String> columnList = new ArrayList<>();
		List<Map<String,String>> colList = new ArrayList<>();
		List<String> bussinessKeyList = templateInfo.getBusinessKeys();
		StringBuilder  bussinessKeyStr = new StringBuilder();
		
		// 流程ID
		String flowId = disExtSingleConfigService.getDisExtSingleConfigById(templateId).getSingleFlowId();
		// Without select SQL, the template's own columns drive the grid and the hide set is
		// applied. With select SQL, the SQL's field names drive it in SQL order, and the overload
		// without the hide set is always used.
		if(StringUtil.isEmpty(templateInfo.getSelecteSql())){
			//简单查询
			for (DisTemplateColumn column : templateInfo.getDisTemplateColumn()) {
				//获取参数中需要隐藏的字段ID
				if(setHide.size() > 0){
					setListValue(storeFiledList, columnList, flowId,colList, column,setHide);
				}else{
					setListValue(storeFiledList, columnList, flowId, colList, column);
				}
			}
		}else{
			//附加sql
			List<String> cols = null;
			try {
				// If the field names can't be read from the SQL, the error is logged and an empty
				// list is used, so the page still renders but has no grid columns.
				cols = JdbcSupportDAO.getFieldName(templateInfo.getSelecteSql());
			} catch (Exception e) {
				cols = new ArrayList<>();
				logger.error("模板id："+templateId+"的模板查询sql配置有误！", e);
			}
			for (String col : cols) {
				// A field found in the template reuses that template column. A field absent from
				// the template is dropped when its name starts with DIS_.
				DisTemplateColumn column = templateInfo.getColumn(col);
				if (column != null) {
					setListValue(storeFiledList, columnList, flowId, colList, column);
				} else if (!col.startsWith("DIS_")) { 
					//附加SQL中有、模板中没有的字段，以DIS_USER列为样板构造
					DisTemplateColumn dtcol = templateInfo.getColumn("DIS_USER");
					// A field absent from the template gets a copy of the DIS_USER column with its
					// id and name replaced, so it renders with DIS_USER's display settings.
					DisTemplateColumn one = new DisTemplateColumn();
					BeanUtil.copyProperties(dtcol, one);
					one.setColumnId(col);
					one.setColumnName(col);
					setListValue(storeFiledList, columnList, flowId, colList, one);
				}
			}
		}
	     //步骤ID与步骤名称的对应
	     LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
	     // Maps each step id of the flow to its step name; the page receives this as
	     // renderStepName.
	     Map<String, String> stepMap=new HashMap<String,String>();
	     for(Map.Entry<String, Step> entry : steps.entrySet()){
	    	 Step stepEntry = entry.getValue();
	    	 stepMap.put(stepEntry.getStepId(), stepEntry.getStepName());	 
	     }
	    // Actions available from the requested stepId are reduced to plain maps holding id, name,
	    // flow, icon and needMemo for the template.
	    List<Action> actionList= actionService.getActionList(flowId, stepId);
	    for(Action action:actionList){
	    	Map<String ,Object> actionmap = new HashMap<String, Object>();
	    	actionmap.put("actionId", action.getActionId());
	    	actionmap.put("actionName",action.getActionName());
	    	actionmap.put("flowId",action.getFlowId());
	    	actionmap.put("actionIcon",action.getActionIcon());
	    	actionmap.put("needMemo",action.getNeedMemo());
	    	actionlist.add(actionmap);	
	    }
		// Builds a templated key filter: each business key K adds and K = '${K}', and substring(5)
		// cuts off the leading " and ". Keys ACC and SEQ give ACC = '${ACC}' and SEQ = '${SEQ}'.
		// With no keys the model gets the always-true (1=1) instead.
		for (String bean : bussinessKeyList) {
			bussinessKeyStr.append(" and " + bean + " = '${" + bean + "}'");
		}
		//主键
		String bussinessKey = bussinessKeyStr.length() > 0 ? bussinessKeyStr.substring(5) : "";
		Map<String, Object> model = MapUtil.mapAnything(	new Object[] { 	"ssId", ssId,
																			"templateId", templateId,
																			"colConditionList", colList,
																			"columnList", columnList,
																			"storeFiledList", storeFiledList,
																			"businessKey",bussinessKeyList,
																			"addNewAble",templateInfo.getAddnewable(),
																			"canFindHistory",templateInfo.getCanFindHistory(),
																			"deleteAbled",templateInfo.getDeleteable()});
		model.put("tableName", templateInfo.getBussinessTName());
		model.put("templateName", templateInfo.getTemplateName());
		model.put("keys", StringUtil.isEmpty(bussinessKey)?"(1=1)":bussinessKey);
		model.put("stepId",stepId);
		model.put("flowId",flowId);
		model.put("renderStepName",stepMap);
		model.put("actionList",actionlist);
		// The full request parameter map is passed to the page as JSON, unchanged.
		model.put("requestParams",StringUtil.jsonFromObject(allParamMap));//请求参数原样传给页面
		//导入按钮
		String uploadWin = TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleUploadWin.js", model);
		// Each fragment is merged with the model as it stands at that moment, so keys put later
		// are not visible to fragments merged earlier.
		model.put("uploadWin", uploadWin);
		String onlineLogWindow = TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", model);
		model.put("uploadWinLog",onlineLogWindow);
		Map<String,Object> bytemap = new HashMap<String, Object>();
		// The byte-length check script gets its own small map, and JES_BYTE_CODE defaults to 2
		// when not configured.
		bytemap.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
        model.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", bytemap));
        
        //身份证校验
        String idCardRegCheck = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/idCardRegCheck.js", model);
		model.put("idCardRegCheck", idCardRegCheck);
        
        //新增按钮js处理
		ButtonModel buttonByKey = buttonService.getButtonByKey(ssId, "singleTableFill_button");
		// Both buttons are fetched before the choice is made. GRZH_A5T_A_HISTORY in subsystem GRZH
		// gets the history button, GRZH_F6K_M5E gets none, and every other template gets the
		// standard singleTableFill_button script.
		ButtonModel buttonByKeyHistory = buttonService.getButtonByKey(ssId, "singleTableFill_historyListButton");
		if ("GRZH_A5T_A_HISTORY".equals(templateId)&&"GRZH".equals(ssId)) {
			String mergingByClassPath = buttonByKeyHistory.getScript(model);
			model.put("expendButton",mergingByClassPath);
		}else if("GRZH_F6K_M5E".equals(templateId)){
			//该模板不添加扩展按钮
		}else{
			String mergingByClassPath = buttonByKey.getScript(model);
			model.put("expendButton",mergingByClassPath);
		}
		
		String content = TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleTableAudit.js", model);
		modelMap.put("content", content);
		// The rendered script reaches the client through the nojspDownload view under the content
		// key.
		return "nojspDownload";
	}
	
	/**
	 * 单表新增(空白页面)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "singleTableFill.do", params = "f=*.DIS0402")
	public String singleTableFill(ModelMap modelMap,
							@RequestParam("templateId") String templateId,
							@RequestParam("ssId") String ssId,
							@RequestParam("fromStepId") String fromStepId,
							@RequestParam(value="dataDate",required=false) String dataDate,
							@RequestParam(value="instCode",required=false) String instCode) {
		
		// Renders the fill grid page from getFill's model plus the standard extension button;
		// serviceId and sceneId are passed as empty strings.
		Map<String, Object> map = getFill(ssId, templateId, dataDate, instCode, fromStepId, "", "");
		//新增按钮js处理
		ButtonModel buttonByKey = buttonService.getButtonByKey(ssId, "singleTableFill_button");
		String mergingByClassPath = buttonByKey.getScript(map);
		map.put("expendButton",mergingByClassPath);
		
		String content = TextTemplateUtil.mergingByClassPath("vm/dis/ext/singleTableFill.js", map);
		modelMap.put("content", content);
		return "nojspDownload";
	}
	
	/**
	 * 单表新增(空白页面)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "singleTableFillSd.do", params = "f=*.DIS0402")
	public String singleTableFillSd(ModelMap modelMap,
							@RequestParam("templateId") String templateId,
							@RequestParam("ssId") String ssId,
							@RequestParam("fromStepId") String fromStepId,
							@RequestParam(value="dataDate",required=false) String dataDate,
							@RequestParam(value="instCode",required=false) String instCode) {
		
		// Uses the same model as singleTableFill, but renders singleTableFillSd.js and adds no
		// extension button.
		Map<String, Object> map = getFill(ssId, templateId, dataDate, instCode, fromStepId, "", "");

		String content = TextTemplateUtil.mergingByClassPath("vm/dis/ext/singleTableFillSd.js", map);
		modelMap.put("content", content);
		return "nojspDownload";
	}
	
	/**
	 * Builds the shared model for the fill-grid pages. Besides the column, step and action
	 * handling also found in gotoPage, it adds button-visibility flags, an optional institution
	 * filter, the feature-code button, bank and date defaults, and the service and scene ids. It
	 * returns the model without rendering, so each caller picks the final template.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> getFill(String ssId,
			   						   String templateId,
			   						   String dataDate,
			   						   String instCode,
			   						   String fromStepId,
			   						   String serviceId,
			   						   String sceneId){
		
		//需要隐藏的字段，从当前子系统的配置中读取
		String commonFieldHide = JesConfig.getConfigValue(ssId+".COMMON_FIELD_HIDE", "");
		// Uses the same comma-split COMMON_FIELD_HIDE set as gotoPage.
		Set setHide = new HashSet();
		if(StringUtil.isNotBlank(commonFieldHide)){
			if (commonFieldHide.indexOf(",")!=-1) {
				String[] split = commonFieldHide.split(",");
				for (String s : split) {
					setHide.add(s);
				}
			}else{
				setHide.add(commonFieldHide);
			}
		}
		
		//导入按钮显示配置
		String showImport = JesConfig.getConfigValue(ssId+".IMPORT_BUTTON_SHOW_FLAG", "Y");
		//新增按钮显示配置
		String showAdd = JesConfig.getConfigValue(ssId+".NO_ADD_BUTTON_SHOW_FLAG", "Y");
		//校验按钮显示配置
		String showCheck = JesConfig.getConfigValue(ssId+".CHECK_BUTTON_SHOW_FLAG", "Y");
		// A null-like dataDate is replaced by the fixed default that the insert-page handlers also
		// use.
		if (StringUtil.isNullValue(dataDate)) {
			dataDate = "2099-12-31";
		}
		// The first comma-separated entry of fromStepId picks the step whose actions are shown, so
		// fill,audit gives fill. The preset fill survives only when split yields no elements,
		// which happens when fromStepId consists of commas alone, because split drops trailing
		// empty strings.
		String[] fromStepIds = fromStepId.split(",");
		String keyStep = "fill";
		if (fromStepIds.length>0) {
			keyStep = fromStepIds[0];
		}
		List<Map> actionlist = new ArrayList<Map>();
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		List<String> storeFiledList = new ArrayList<>();
		List<String> columnList = new ArrayList<>();
		List<Map<String,String>> colList = new ArrayList<>();
		List<String> bussinessKeyList = templateInfo.getBusinessKeys();
		StringBuilder  bussinessKeyStr = new StringBuilder();
		
		// 流程ID
		String flowId = disExtSingleConfigService.getDisExtSingleConfigById(templateId).getSingleFlowId();
		// Columns are sourced by the same two branches as gotoPage: template columns with the hide
		// set, or select-SQL fields without it.
		if(StringUtil.isEmpty(templateInfo.getSelecteSql())){
			//简单查询
			for (DisTemplateColumn column : templateInfo.getDisTemplateColumn()) {
				//获取参数中需要隐藏的字段ID
				if(setHide.size() > 0){
					setListValue(storeFiledList, columnList, flowId,colList, column,setHide);
				}else{
					setListValue(storeFiledList, columnList, flowId, colList, column);
				}
			}
		}else{
			//附加sql
			List<String> cols = null;
			try {
				cols = JdbcSupportDAO.getFieldName(templateInfo.getSelecteSql());
			} catch (Exception e) {
				cols = new ArrayList<>();
				logger.error("模板id："+templateId+"的模板查询sql配置有误！", e);
			}
			for (String col : cols) {
				DisTemplateColumn column = templateInfo.getColumn(col);
				if (column != null) {
					setListValue(storeFiledList, columnList, flowId, colList, column);
				} else if (!col.startsWith("DIS_")) { 
					//附加SQL中有、模板中没有的字段，以DIS_USER列为样板构造
					DisTemplateColumn dtcol = templateInfo.getColumn("DIS_USER");
					DisTemplateColumn one = new DisTemplateColumn();
					BeanUtil.copyProperties(dtcol, one);
					one.setColumnId(col);
					one.setColumnName(col);
					setListValue(storeFiledList, columnList, flowId, colList, one);
				}
			}
		}
	     //步骤ID与步骤名称的对应
	     LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
	     Map<String, String> stepMap=new HashMap<String,String>();
	     for(Map.Entry<String, Step> entry : steps.entrySet()){
	    	 Step step = entry.getValue();
	    	 stepMap.put(step.getStepId(), step.getStepName());	 
	     }
	    // Actions come from keyStep alone, not from every entry of fromStepId.
	    List<Action> actionList= actionService.getActionList(flowId, keyStep);
	    for(Action action:actionList){
	    	Map<String ,Object> actionmap = new HashMap<String, Object>();
	    	actionmap.put("actionId", action.getActionId());
	    	actionmap.put("actionName",action.getActionName());
	    	actionmap.put("flowId",action.getFlowId());
	    	actionmap.put("actionIcon",action.getActionIcon());
	    	actionmap.put("needMemo",action.getNeedMemo());
	    	actionlist.add(actionmap);	
	    }
		for (String bean : bussinessKeyList) {
			bussinessKeyStr.append(" and " + bean + " = '${" + bean + "}'");
		}
		//主键
		String bussinessKey = bussinessKeyStr.length() > 0 ? bussinessKeyStr.substring(5) : "";
		Map<String, Object> model = MapUtil.mapAnything(	new Object[] { 	"ssId", ssId,
																			"templateId", templateId,
																			"colConditionList", colList,
																			"columnList", columnList,
																			"storeFiledList", storeFiledList,
																			"businessKey",bussinessKeyList,
																			"addNewAble",templateInfo.getAddnewable(),
																			"canFindHistory",templateInfo.getCanFindHistory(),
																			"deleteAbled",templateInfo.getDeleteable()});
		// instCode carries a column and a value separated by a comma, so DIS_BANK_ID,001 becomes
		// insideName f.t.DIS_BANK_ID:eq and insideValue 001. A value without a comma makes
		// split[1] throw, so callers must send both parts.
		if(StringUtil.isNotEmpty(instCode)){
			String[] split = instCode.split(",");
	        model.put("insideName", "f.t."+split[0]+":eq");
	        model.put("insideValue", split[1]);
	     }
		// The three display flags read in different senses. IMPORT_BUTTON_SHOW_FLAG Y sets isShow
		// false, NO_ADD_BUTTON_SHOW_FLAG Y sets allowAdd true, and CHECK_BUTTON_SHOW_FLAG Y sets
		// allowCheck false. An empty configured value leaves the key out of the model.
		if(StringUtil.isNotEmpty(showImport)){
			if("Y".equalsIgnoreCase(showImport)){
				model.put("isShow",false);
			}else{
				model.put("isShow",true);
			}
		}
		if(StringUtil.isNotEmpty(showAdd)){
			if("Y".equalsIgnoreCase(showAdd)){
				model.put("allowAdd", true);
			}else{
				model.put("allowAdd", false);
			}
		}
		
		if(StringUtil.isNotEmpty(showCheck)){
			if("Y".equalsIgnoreCase(showCheck)){
				model.put("allowCheck", false);
			}else{
				model.put("allowCheck", true);
			}
		}
		model.put("tableName", templateInfo.getBussinessTName());
		model.put("templateName", templateInfo.getTemplateName());
		// keys is the ${}-templated business key filter, while bKeys holds the business key column
		// objects themselves.
		model.put("keys", StringUtil.isEmpty(bussinessKey)?"(1=1)":bussinessKey);
		model.put("bKeys", templateInfo.getBussinessKey());
		model.put("stepId",keyStep);
		model.put("flowId",flowId);
//		添加查看特征码按钮
		String showFeatureCode = JesConfig.getConfigValue(ssId+".SHOW_FEATURE_CODE", "Y");
		// The feature-code button appears only for inst_auth templates when SHOW_FEATURE_CODE
		// counts as yes. Any exception while building it is logged and switches the button off
		// instead of failing the page.
		if("inst_auth".equals(templateInfo.getV7()) && StringUtil.isY(showFeatureCode)){
			model.put("showFeatureCode", true);//显示查看特征码按钮
//					获取查询的sql
			try {
				// The grid definition script is looked up by the upper-cased business table name
				// under attribute GRIDWIN_DEFINE for this subsystem. Without a script the field
				// map stays empty and no grid columns are produced.
				String sqlId = templateInfo.getBussinessTName().toUpperCase();
				String   SCRIPT_ATTRI = "GRIDWIN_DEFINE";
				String   sql = jesScriptService.getScriptContent(sqlId,ssId,SCRIPT_ATTRI);
				model.put("sqlId",sqlId);
				Map<String, String> fieldNames=new HashMap<String,String>();
				if(StringUtil.isNotEmpty(sql)){
					fieldNames = JdbcSupportDAO.getFieldNameAndAlias(sql);
				}
				Map<String, Object> gridColModel = new HashMap<String, Object>();
				List<Object> fieldList = new ArrayList<Object>();
				List<String> columnJsList = new ArrayList<String>();
				for(Map.Entry<String, String> gridDefEntry :fieldNames.entrySet() ){
					String key = gridDefEntry.getKey();				
					// A field alias of the form label#flex splits into header text and flex width.
					// For Name#2 the text is Name and flex is 2, while dataIndex keeps the full
					// Name#2.
					if (key.contains("#")){
						String[] keys = key.split("#");
						gridColModel.put("ZSZD", key);
						gridColModel.put("text", keys[0]);
						gridColModel.put("dataIndex", key);
						gridColModel.put("align", "left");
						gridColModel.put("flex", keys[1]);
						fieldList.add(key);
					}else{
						gridColModel.put("ZSZD", key);
						gridColModel.put("text", key);
						gridColModel.put("dataIndex", key);
						gridColModel.put("align", "left");
						fieldList.add(key);
					}
					String columnjs = TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", gridColModel);
					columnJsList.add(columnjs);
				}
				model.put("fields", fieldList.toArray());	
				model.put("columns", columnJsList);
//				添加查看特征码事件				
				ButtonModel button = buttonService.getButtonByKey("QC0201",templateId+".queryFeatureCode");
				// The click handler is rendered from the script path of the QC0201 button keyed
				// templateId.queryFeatureCode, using the model that now holds fields, columns and
				// sqlId.
				String watchFeatureCode = TextTemplateUtil.mergingByClassPath(button.getHttlJsClassPath(),model);
				model.put("watchFeatureCode", watchFeatureCode);
			} catch (Exception e) {
				logger.error("查看特征码按钮加载失败", e);
				model.put("showFeatureCode", false);
			}
		}else{
			model.put("showFeatureCode", false);//不显示查看特征码按钮
		}
		
		// inst_auth templates are scoped to the logged-in user's institution and today's date,
		// ignoring the dataDate argument. All other templates use bank id GLOBAL and the given or
		// defaulted dataDate.
		if("inst_auth".equals(templateInfo.getV7())){
			model.put("bankId", LoginManager.getLogin().getInstId());
			model.put("dataDate",DateUtil.getToday());	
		}else{
			model.put("bankId", "GLOBAL");
			model.put("dataDate",dataDate);
		}
		// deleteBtn is the inverse of the template's deleteable flag: Y gives false, and anything
		// else gives true.
		if("Y".equals(templateInfo.getDeleteable())){
	    	model.put("deleteBtn", false);
		}else{
	    	model.put("deleteBtn", true);
		}

		model.put("fromStepId",fromStepId);
		model.put("renderStepName",stepMap);
		model.put("actionList",actionlist);
		//导入按钮
		String uploadWin = TextTemplateUtil.mergingByClassPath("vm/dis/ext/singleUploadWin.js", model);
		// From here on, fragments are merged with the fully assembled model. onlineLogWindow.js is
		// merged twice, once under uploadWinLog and once under onlineLogWindow.
		model.put("uploadWin", uploadWin);
		String onlineLogWindow = TextTemplateUtil.mergingByClassPath("vm/pub/onlineLogWindow.js", model);
		model.put("uploadWinLog",onlineLogWindow);
		Map<String,Object> byteMap = new HashMap<String, Object>();
		byteMap.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
        model.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", byteMap));
        
        //身份证校验
        String idCardRegCheck = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/idCardRegCheck.js", model);
		model.put("idCardRegCheck", idCardRegCheck);
		model.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("vm/pub/onlineLogWindow.js", model));
		model.put("onlineLog", "Y");
		// forceSubmit passes on the template's V0 attribute unchanged.
		model.put("forceSubmit",templateInfo.getV0());
		model.put("sceneId", sceneId);//场景ID
		model.put("serviceId", serviceId);//服务ID
		return model;
	}
	
	/**
	 * Adds one template column to the grid lists and honours the hide set. Every column id goes to
	 * storeFiledList, but only list-visible columns produce column script and search entries.
	 * Hidden columns still get column script, marked hidden true, but are not added to colList.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setListValue(List<String> storeFiledList, List<String> columnList, 
			String flowId, List<Map<String, String>> colList, DisTemplateColumn column, Set set) {
		Map<String, Object> map = new HashMap<>();
		String columnId = column.getColumnId();
		storeFiledList.add(columnId);
		if (column.displayInList()) {
			// Renderer precedence: editable Y columns take editor script and renderer from
			// EditorFactory's column model. Otherwise, item type arguments name a dictionary
			// rendered as key to value. Otherwise, the two step columns render step ids as step
			// names. A column matching none of these gets no renderer from this chain.
			if ("Y".equals(column.getEditable())) {
				Map<String, Object> colModel = EditorFactory.getColumnModel(column);
				if (!StringUtil.isEmpty(colModel.get("delimiter"))) {
					map.put("delimiter", colModel.get("delimiter"));
				}
				// The editor script path comes from the item type, so item type combo loads
				// /vm/dis/template/editor/combo.js.
				String columnJs = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", colModel);
				map.put("editorJs", columnJs);
				map.put("renderer", colModel.get("rendererMap"));
			} else if(!StringUtil.isBlank(column.getItemTypeArguments())) {
				String renderStr = getRenderer(column);
				if(StringUtil.isNotBlank(renderStr)){
					map.put("renderer", renderStr);
				}
			}else if("DIS_PRE_STEP".equals(columnId )|| "DIS_CURR_STEP".equals(columnId)){				
				getPseudeRenderer(map, flowId);
			}
			// DIS_BANK_ID gets its institution-name renderer after the chain above, replacing any
			// renderer the chain set.
			if("DIS_BANK_ID".equals(columnId)){
				getDisBankRenderer(map, flowId);
			}
			//隐藏配置中的字段
			if(set.contains(columnId)){
				map.put("hidden", true);
			}
			
		    map.put("dataIndex", columnId);
			map.put("text", column.getColNameOrId());
			String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", map);
			columnList.add(js);
			if(!set.contains(columnId)){
				// The search entry records display name, code, dictionary argument, item type and
				// default comparison; the page receives these as colConditionList.
				colList.add(MapUtil.mapAnything(new HashMap(), new Object[] { "text",column.getDisplayName(), "code", columnId, "type", column.getItemTypeArguments(), "itemType", column.getItemType(), "defaultCompare" ,column.getDefaultCompare()}));
			}			
		}
	}
	
	/**
	 * Renders institution ids as names by turning the cached institution map into an id-to-name
	 * JSON object. When there is no cache, no renderer is set.
	 */
	private void getDisBankRenderer(Map<String, Object> map, String flowId) {
		Map<String,String> retMap=new HashMap<String,String>();
		Map<String, Inst> cachedBank = Login.getCachedBank(instMapper);
		if(cachedBank==null){
			return;
		}
		for(Map.Entry<String, Inst> entry :cachedBank.entrySet() ){
			retMap.put(entry.getKey(), entry.getValue().getInstName());
		}
		map.put("renderer", StringUtil.jsonFromObject(retMap));
	}

	/**
	 * Works like the hide-aware overload but has no hide set and no institution renderer for
	 * DIS_BANK_ID, so every list-visible column is both shown and searchable.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setListValue(List<String> storeFiledList, List<String> columnList, 
			String flowId, List<Map<String, String>> colList, DisTemplateColumn column) {
		Map<String, Object> map = new HashMap<>();
		String columnId = column.getColumnId();
		storeFiledList.add(columnId);
		if (column.displayInList()) {
			if ("Y".equals(column.getEditable())) {
				Map<String, Object> colModel = EditorFactory.getColumnModel(column);
				if (!StringUtil.isEmpty(colModel.get("delimiter"))) {
					map.put("delimiter", colModel.get("delimiter"));
				}
				String columnJs = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", colModel);
				map.put("editorJs", columnJs);
				map.put("renderer", colModel.get("rendererMap"));
			} else if(!StringUtil.isBlank(column.getItemTypeArguments())) {
				String rendererStr = getRenderer(column);
				if(StringUtil.isNotBlank(rendererStr)){
					map.put("renderer", rendererStr);
				}
			}else if("DIS_PRE_STEP".equals(columnId )|| "DIS_CURR_STEP".equals(columnId)){				
				getPseudeRenderer(map, flowId);
			}
			map.put("dataIndex", columnId);
			map.put("text", column.getColNameOrId());
			String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", map);
			columnList.add(js);
			colList.add(MapUtil.mapAnything(new HashMap(), new Object[] { "text",column.getDisplayName(), "code", columnId, "type", column.getItemTypeArguments(), "itemType", column.getItemType(), "defaultCompare" ,column.getDefaultCompare()}));
		}
	}
	
	/**
	 * 单表新增(空白页面)
	 */
	@RequestMapping(value = "getSingleSoloInsertPage.do", params = "f=*.DIS0401")
	@ResponseBody
	public String getSingleSoloInsertPageDo(@RequestParam("templateId") String templateId,
								    @RequestParam("ssId") String ssId,
								    @RequestParam("flowId") String flowId,
								    @RequestParam("stepId") String stepId,
								    @RequestParam("fromStepId") String fromStepId,
								    @RequestParam(value = "hideSubmit", required = false, defaultValue = "N") String hideSubmit,
					                @RequestParam(value = "dataDate", required = false, defaultValue = "2099-12-31") String dataDate,
					                @RequestParam("bankId") String bankId){
		// The .do mapping delegates to the .ajax handler with the same parameters and defaults.
		return getSingleSoloInsertPage(templateId, ssId, flowId, stepId, fromStepId, hideSubmit, dataDate, bankId);
	}
	
	/**
	 * 单表新增(空白页面)
	 */
	@RequestMapping(value = "getSingleSoloInsertPage.ajax", params = "f=*.DIS0401")
	@ResponseBody
	public String getSingleSoloInsertPage(@RequestParam("templateId") String templateId,
								    @RequestParam("ssId") String ssId,
								    @RequestParam("flowId") String flowId,
								    @RequestParam("stepId") String stepId,
								    @RequestParam("fromStepId") String fromStepId,
								    @RequestParam(value = "hideSubmit", required = false, defaultValue = "N") String hideSubmit,
					                @RequestParam(value = "dataDate", required = false, defaultValue = "2099-12-31") String dataDate,
					                @RequestParam("bankId") String bankId){
		// Renders the blank insert form. Each column with an item type becomes a field editor
		// seeded with bankId and dataDate, and fields are grouped by item group. The submit action
		// and two save URLs point back at singleSaveSoloDataWrite and updateSingleSoloDataWrite.
		Map<String, Object> model = new HashMap<>();
		//前端校验通过标志配置
		String jsCheckPass = JesConfig.getConfigValue(ssId+".JS_CHECK_PASS", "N");
		// JS_CHECK_PASS becomes jsCheckFlag Y only when it is exactly Y; any other value gives N.
		if("Y".equals(jsCheckPass)){
			model.put("jsCheckFlag", "Y");
		}else{
			model.put("jsCheckFlag", "N");
		}
		//需要隐藏的字段，从当前子系统的配置中读取
		String commonFieldHide = JesConfig.getConfigValue(ssId+".COMMON_FIELD_HIDE", "");
		Set setHide = new HashSet();
		if(StringUtil.isNotBlank(commonFieldHide)){
			if (commonFieldHide.indexOf(",")!=-1) {
				String[] split = commonFieldHide.split(",");
				for (String s : split) {
					setHide.add(s);
				}
			}else{
				setHide.add(commonFieldHide);
			}
		}
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		String templateName = templateInfo.getTemplateName();
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		Map<String, List<String>> columnJsMap = new LinkedHashMap<>();
		// dataParam is the context EditorFactory uses for initial values. Bank and date are stored
		// both under the DIS_ column names and under InitValueTool's init keys.
		Map<String, Object> dataParam = new HashMap<>();
		dataParam.put("DIS_DATA_DATE", dataDate);
		dataParam.put("DIS_BANK_ID",bankId);
		dataParam.put(InitValueTool.INIT_BANK_ID, bankId);
		dataParam.put(InitValueTool.INIT_DATA_DATE, dataDate);
		List<Map<String, Object>> columnModels = new LinkedList<>();
		  Map<String,String> columnDataDesc=new HashMap<String,String>();
		for (DisTemplateColumn column : columns) {
			// Columns without an item type get no editor, but their data description is still
			// collected below.
			if (!StringUtil.isBlank(column.getItemType())) {
				Map<String, Object> columnModel = EditorFactory.getFieldModel(column, dataParam);
				//隐藏配置中的字段
				if(setHide.contains(column.getColumnId())){
					// A field is hidden when it is listed in COMMON_FIELD_HIDE or is not shown in
					// card layout; both cases set the same boolean hidden flag.
					columnModel.put("hidden", true);
				}
				if (!column.displayInCard()) {
					hiddenField(columnModel);
				}
				// Group lists are created on first use in a LinkedHashMap, so groups appear in the
				// order of their first column. A column whose group is null is filed under the
				// null key.
				String itemGroup = column.getItemGroup();
				List<String> columnJsList = columnJsMap.get(itemGroup);
				if (null == columnJsList) {
					columnJsList = new ArrayList<>();
					columnJsMap.put(itemGroup, columnJsList);
				}
				String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", columnModel);
				columnJsList.add(js);
				columnModels.add(columnModel);
			}
			columnDataDesc.put(column.getColumnId(), column.getDataDesc());
		}
		model.put("columnDataDesc",StringUtil.jsonFromObject(columnDataDesc)); 
		// Only the action whose name equals the submit literal is exposed; when several match, the
		// last one wins.
		List<Action> actionList= actionService.getActionList(flowId, stepId);
		for(Action action:actionList){
			if("提交".equals(action.getActionName())){
				model.put("actionId", action.getActionId());
				model.put("needMemo", action.getNeedMemo());
				model.put("actionName", action.getActionName());
			}
		}
		model.put("columnsList", columnModels);
		model.put("flowId", flowId);
		model.put("stepId", stepId);
		model.put("columnJsMap", columnJsMap);
		model.put("tableName", templateInfo.getBussinessTName());
		model.put("templateId", templateId);
		model.put("dataDate", dataDate);
		model.put("bankId", bankId);
		model.put("title", "业务数据新增");
		model.put("mainTitle", templateName);
		// saveUpdateUrl targets insert and saveUpdateUrl2 targets update. Both carry subsystem,
		// flow, step and origin step as query parameters.
		model.put("saveUpdateUrl", "singleSaveSoloDataWrite.ajax?f=*.DIS0401&ssId=" + ssId +
				"&flowId=" + flowId + "&stepId=" + stepId + "&fromStepId=" + fromStepId);
		model.put("saveUpdateUrl2", "updateSingleSoloDataWrite.ajax?f=*.DIS0401&ssId=" + ssId +
				"&flowId=" + flowId + "&stepId=" + stepId + "&fromStepId=" + fromStepId);
		model.put("bKeys", templateInfo.getBussinessKey());
		model.put("ssId", ssId);
		model.put("forceSubmit", templateInfo.getV0());
		// exValid carries the extra validation script that commonService provides for this
		// template and subsystem.
		model.put("exValid", commonService.getExValidJS(templateId, ssId));
		// hideSubmit follows whatever StringUtil.isY treats as yes, so the default N shows the
		// submit button.
		if(StringUtil.isY(hideSubmit)){
			model.put("hideSubmit",true);
		}else{
			model.put("hideSubmit",false);
		}
		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleUpdateTemplate.js", model);
		
	}
	/**
	 * 单表查看页面
	 */
	@RequestMapping(value = "getSingleViewPage.do", params = "f=*.DIS0401")
	@ResponseBody
	public String getSingleViewPage(@RequestBody Map<String, Object> parm){
		// Renders the read-only view form for one record identified by pkObject. It reads
		// templateId, flowId, stepId, ssId, queryFlag, fromStepId, pkObject, pkFilter, hideSubmit,
		// dataDate, bankId and QQCSLX from the body. getDetailPanelByGRZH, getDetailPanelByQC0201,
		// getMessageRsgBook and getDetailPanelByKHFX build such maps and call this method
		// directly.
		String templateId = (String)parm.get("templateId");
		String flowId = (String)parm.get("flowId");
		String stepId = (String)parm.get("stepId");
		String ssId = (String)parm.get("ssId");
		String queryFlag = (String) parm.get("queryFlag");
		// String.valueOf turns a missing fromStepId into the text null rather than a null
		// reference.
		String fromStepId =String.valueOf(parm.get("fromStepId"));
		//需要隐藏的字段，从当前子系统的配置中读取
		String commonFieldHide = JesConfig.getConfigValue(ssId+".COMMON_FIELD_HIDE", "");
		Set setHide = new HashSet();
		if(StringUtil.isNotBlank(commonFieldHide)){
			if (commonFieldHide.indexOf(",")!=-1) {
				String[] split = commonFieldHide.split(",");
				for (String s : split) {
					setHide.add(s);
				}
			}else{
				setHide.add(commonFieldHide);
			}
		}
		// Each pk entry adds and KEY = 'VALUE', with the key checked as an identifier and single
		// quotes in the value doubled, so {ACCOUNT_NO=A'1} becomes and ACCOUNT_NO = 'A''1'.
		// pkObject must hold at least one entry, because the substrings taken below fail on an
		// empty builder.
		StringBuilder conditionBuilder = new StringBuilder();
		Map<String, String> pkObject = (Map<String, String>) parm.get("pkObject");
		for (Map.Entry<String, String> entry : pkObject.entrySet()) {
			conditionBuilder.append(" and ").append(checkIdentifier(entry.getKey())).append(" = '")
							.append(sqlLiteral(entry.getValue())).append("'");
		}
		List<Map> actionlist = new ArrayList<Map>();
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		String templateName = templateInfo.getTemplateName();
		String tableName = templateInfo.getBussinessTName();
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		// The record fetched by pkObject is the data source for every field model, and pkFilter is
		// added to it so the field models can see it too.
		Map<String, Object> tmplateRecord = commonService.getTmplateRecord(tableName, columns, pkObject);
		tmplateRecord.put("pkFilter", parm.get("pkFilter"));
		// substring(4) drops "and" but keeps a leading space, giving " ACCOUNT_NO = ..." for
		// getConfigData. pkParams below uses substring(5) and so starts at the key name.
		Map<String, Object> configData = disExtSingleConfigService.getConfigData(tableName, conditionBuilder.substring(4));
		Map<String, List<String>> columnJsMap = new LinkedHashMap<>();
		List<Map<String, Object>> columnModels = new LinkedList<>();
		for (DisTemplateColumn column : columns) {
			if (!StringUtil.isBlank(column.getItemType())) {
				// 设置操作类型,查看模式
				tmplateRecord.put("operator", "view");
				// operator=view is written into the shared record map before each field model is
				// built, and every field is then made read-only.
				Map<String, Object> columnModel = EditorFactory.getFieldModel(column, tmplateRecord);
				disabledField(columnModel);
				//隐藏配置中的字段
				if(setHide.contains(column.getColumnId())){
					// Unlike the update page, hidden is set here as the string true rather than a
					// boolean.
					columnModel.put("hidden", "true");
				}
				if (!column.displayInCard()) {
					columnModel.put("hidden", "true");
				}
				//查看模式标记
				columnModel.put("view","Y");
				// Two group-level overrides follow, driven by QC0201 config keys. When FORM_ISREAD
				// is Y and both FLOW_ID and ITEM_GROUP match, fields are made read-only. When
				// FORM_ISHIDDEN is Y and both FLOW_ID_HIDDEN and ITEM_GROUP match, fields are
				// hidden. flowId and the item group must be non-null, because equals is called on
				// them.
				String itemGroup = column.getItemGroup();
				
				//按配置控制指定流程分组的只读或隐藏
				if("Y".equals(JesConfig.getConfigValue("QC0201.FORM_ISREAD"))&&flowId.equals(JesConfig.getConfigValue("QC0201.FLOW_ID"))&&itemGroup.equals(JesConfig.getConfigValue("QC0201.ITEM_GROUP"))){
					System.out.println(columnModel+"columnEditorMap");
					disabledField(columnModel);
				}
				if("Y".equals(JesConfig.getConfigValue("QC0201.FORM_ISHIDDEN"))&&flowId.equals(JesConfig.getConfigValue("QC0201.FLOW_ID_HIDDEN"))&&itemGroup.equals(JesConfig.getConfigValue("QC0201.ITEM_GROUP"))){
					hiddenField(columnModel);
				}

				// This check runs only when a group's list is first created. If that group's first
				// column ends with _KEY_QC0201 and has an empty value in configData, the new list
				// is filed under the key hidden instead of the group name.
				List<String> columnJsList = columnJsMap.get(itemGroup);
				if (null == columnJsList) {
					columnJsList = new ArrayList<>();
					if (column.getColumnId().endsWith("_KEY_QC0201") && StringUtil.isEmpty(configData.get(column.getColumnId()))) {
						columnJsMap.put("hidden", columnJsList);
					}else {
						columnJsMap.put(itemGroup, columnJsList);
					}
				}
				//审核步骤中子表显示新增按钮
				if("audit".equals(stepId) && "sublistwinfield".equals(column.getItemType())){
					// In the audit step, sub-list window fields get an add button even though the
					// form is read-only.
					columnModel.put("addBtn", true);
				}
				
				String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", columnModel);
				columnJsList.add(js);
				columnModels.add(columnModel);
			}
		}
		// dataKey joins the record's business-key values with commas, in key-column order.
		String dataKey = getDataKey(templateId, tmplateRecord);
		Map<String, Object> model = new HashMap<>();
		// A hideSubmit that counts as yes suppresses all actions. Otherwise actions are loaded
		// only when queryFlag is empty or N, so a query-mode call gets hideSubmit false but an
		// empty action list.
		if(StringUtil.isY(String.valueOf(parm.get("hideSubmit")))){
			model.put("hideSubmit",true);
		}else{
			if(StringUtil.isEmpty(queryFlag) || "N".equals(queryFlag)){
				List<Action> actionList= actionService.getActionList(flowId, stepId);
				for(Action action:actionList){
					Map<String, Object> actionmap = new HashMap<String, Object>();
					actionmap.put("actionId", action.getActionId());
					actionmap.put("actionName",action.getActionName());
					actionmap.put("flowId",action.getFlowId());
					actionmap.put("actionIcon",action.getActionIcon());
					actionmap.put("needMemo",action.getNeedMemo());
					actionlist.add(actionmap);
				}
			}
			model.put("hideSubmit",false);
		}
		model.put("actionList", actionlist);
		model.put("columnsList", columnModels);
		model.put("columnJsMap", columnJsMap);
		model.put("dataParam", tmplateRecord);
		model.put("dataKey", dataKey);
		model.put("templateId", templateId);
		model.put("flowId", flowId);
		model.put("stepId", stepId);
		model.put("fromStepId", fromStepId);
		// A missing dataDate falls back to today, and a missing bankId falls back to the logged-in
		// user's institution.
		model.put("dataDate", parm.get("dataDate") == null ? DateUtil.getToday(): (String) parm.get("dataDate"));
		model.put("instId", parm.get("bankId") == null ? LoginManager.getLogin().getInstId(): (String) parm.get("bankId"));
		model.put("tableName", tableName);
		model.put("pkParams", conditionBuilder.substring(5));
		model.put("title", "业务数据查看");
		// Both save URLs point at the update handler and take fromStepId and stepId straight from
		// the request body.
		model.put("saveUpdateUrl", "updateSingleSoloDataWrite.ajax?f=*.DIS0401&ssId="
				+ ssId +"&fromStepId="+ (String)parm.get("fromStepId") +"&stepId="+ (String)parm.get("stepId") + "&flowId=" + flowId);
		model.put("saveUpdateUrl2", "updateSingleSoloDataWrite.ajax?f=*.DIS0401&ssId="
				+ ssId +"&fromStepId="+ (String)parm.get("fromStepId") +"&stepId="+ (String)parm.get("stepId") + "&flowId=" + flowId);
		model.put("bKeys", templateInfo.getBussinessKey());
		model.put("mainTitle", templateName);
		model.put("ssId", ssId);
		Map<String,Object> bytemap = new HashMap<String, Object>();
		bytemap.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		model.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", bytemap));
		//查询类型参数
		model.put("QQCSLX", parm.get("QQCSLX"));
		//为页面添加扩展按钮
		ButtonModel button = buttonService.getButtonByKey(ssId, "singleView_button");
		
		// The singleView extension button is left out for the two GRZH templates that gotoPage
		// also treats specially.
		if(!"GRZH_A5T_A_HISTORY".equals(templateId) && !"GRZH_F6K_M5E".equals(templateId)){
			String script = button.getScript(model);
			model.put("expendButton",script);
		}
		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleViewTemplate.js", model);
	}
	
	/**
	 * 单表查看页面 qyzx
	 */
	@RequestMapping(value = "getSingleViewPage.do", params = "f=QYZX.DIS0401")
	@ResponseBody
	public String getSingleViewPageQYZX(@RequestBody Map<String, Object> parm){
		// View page for requests whose f parameter is QYZX.DIS0401. It uses the template's
		// physical columns, does no flow or hide handling, and shows a placeholder entry when no
		// record values are found.
		String templateId = (String)parm.get("templateId");
		Map<String, String> pkObject = (Map<String, String>) parm.get("pkObject");
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		String templateName = templateInfo.getTemplateName();
		String tableName = templateInfo.getBussinessTName();
		List<DisTemplateColumn> columns = templateInfo.getPhysColumns();
		Map<String, Object> tmplateRecord = commonService.getTmplateRecord(tableName, columns, pkObject);
		Map<String, List<String>> columnJsMap = new LinkedHashMap<>();
		List<Map<String, Object>> columnModels = new LinkedList<>();
		// With no record values, columnJsMap gets one empty group under the empty key, and
		// columnModels gets a single map whose empty key holds the no-data message.
		if(tmplateRecord!=null && tmplateRecord.size()>0){
			for (DisTemplateColumn column : columns) {
				if (!StringUtil.isBlank(column.getItemType())) {
					// 设置操作类型,查看模式
					tmplateRecord.put("operator", "view");
					Map<String, Object> columnModel = EditorFactory.getFieldModel(column, tmplateRecord);
					disabledField(columnModel);
					String itemGroup = column.getItemGroup();
					List<String> columnJsList = columnJsMap.get(itemGroup);
					if (null == columnJsList) {
						columnJsList = new ArrayList<>();
						columnJsMap.put(itemGroup, columnJsList);
					}
					String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", columnModel);
					columnJsList.add(js);
					columnModels.add(columnModel);
				}
			}
		}else{
			columnJsMap.put("", new ArrayList<String>());
			Map<String, Object> columnModel = new HashMap<String,Object>();
			columnModel.put("", "查无数据");
			columnModels.add(columnModel);
		}
		
		Map<String,Object> model = new HashMap<String,Object>();
		List<DisTemplateColumn> column2 = templateInfo.getDisTemplateColumn();
		List<DisTemplateColumn> bKeyList = new ArrayList<DisTemplateColumn>();
		// bKeys lists the business-key columns from the full column list, leaving out DIS_ system
		// columns.
		for (DisTemplateColumn col : column2) {
			String columnId = col.getColumnId();
			if(!columnId.startsWith("DIS_")&&col.businessKey()){
				bKeyList.add(col);
			}
		}
		model.put("bKeys", bKeyList);
		model.put("columnsList", columnModels);
		model.put("columnJsMap", columnJsMap);
		model.put("mainTitle", templateName);
		Map<String,Object> bytemap = new HashMap<String, Object>();
		bytemap.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		model.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", bytemap));
		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleViewTemplateqyzx.js", model);
	}
	
	/**
	 * 单表更新(空白页面)
	 */
	@RequestMapping(value = "getSingleSoloUpdatePage.do", params = "f=*.DIS0401")
	@ResponseBody
	public String getSingleSoloUpdatePage(@RequestBody Map<String, Object> parm){
		
		//校验按钮显示配置
	    String updCheck = JesConfig.getConfigValue(parm.get("ssId")+".CHECK_BUTTON_SHOW_FLAG", "N");
	    
	    // Renders the edit form for one record. Unlike the view page, fields stay editable except
	    // DIS_ columns that are not editable or have editable A, and the submit action is kept
	    // apart from the other actions. CHECK_BUTTON_SHOW_FLAG defaults to N here, whereas getFill
	    // defaults it to Y.
	    String jsCheckPass = JesConfig.getConfigValue(parm.get("ssId")+".JS_CHECK_PASS", "N");
	    
		String templateId = (String)parm.get("templateId");
		String flowId = (String)parm.get("flowId");
		String ssId = (String)parm.get("ssId");
		String stepId = (String)parm.get("stepId");
		String fromStepId = (String)parm.get("fromStepId");
		
		//需要隐藏的字段，从当前子系统的配置中读取
		String commonFieldHide = JesConfig.getConfigValue(ssId+".COMMON_FIELD_HIDE", "");
		Set setHide = new HashSet();
		if(StringUtil.isNotBlank(commonFieldHide)){
			if (commonFieldHide.indexOf(",")!=-1) {
				String[] split = commonFieldHide.split(",");
				for (String s : split) {
					setHide.add(s);
				}
			}else{
				setHide.add(commonFieldHide);
			}
		}
		
		// Builds the pk condition the same way as the view page: at least one pk entry is
		// required, keys are checked as identifiers, and quotes in values are doubled.
		StringBuilder conditionBuilder = new StringBuilder();
		Map<String, String> pkObject = (Map<String, String>) parm.get("pkObject");
		for (Map.Entry<String, String> entry : pkObject.entrySet()) {
			conditionBuilder.append(" and ").append(checkIdentifier(entry.getKey())).append(" = '")
							.append(sqlLiteral(entry.getValue())).append("'");
		}
		
		DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
		String templateName = templateInfo.getTemplateName();
		String tableName = templateInfo.getBussinessTName();
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		Map<String, Object> tmplateRecord = commonService.getTmplateRecord(tableName, columns, pkObject);
		// dataKey is computed from the fetched record before pkFilter is added to that record.
		String dataKey = getDataKey(templateId, tmplateRecord);
		tmplateRecord.put("pkFilter", parm.get("pkFilter"));
		List<Map<String, Object>> columnModels = new LinkedList<>();
		Map<String, List<String>> columnJsMap = new LinkedHashMap<>();
		Map<String, Object> configData = disExtSingleConfigService.getConfigData(tableName, conditionBuilder.substring(4));
		Map<String,String> columnDataDesc=new HashMap<String,String>();
		for (DisTemplateColumn column : columns) {
			if (!StringUtil.isBlank(column.getItemType())) {
				// 设置操作类型,修改模式
				tmplateRecord.put("operator", "update");
				Map<String, Object> columnModel = EditorFactory.getFieldModel(column, tmplateRecord);
				// Columns that are not editable, or have editable A, are locked only when their id
				// starts with DIS_; other such columns stay editable in this form.
				if (!column.editable() || "A".equals(column.getEditable())) {
					if(column.getColumnId().startsWith("DIS_")){
						disabledField(columnModel);
					}
				}
				if (!column.displayInCard()) {
					hiddenField(columnModel);
				}
				//隐藏配置中的字段
				if(setHide.contains(column.getColumnId())){
					hiddenField(columnModel);
				}
				String itemGroup = column.getItemGroup();
				//按配置控制指定流程分组的只读或隐藏
				if("Y".equals(JesConfig.getConfigValue("QC0201.FORM_ISREAD"))&&flowId.equals(JesConfig.getConfigValue("QC0201.FLOW_ID"))&&itemGroup.equals(JesConfig.getConfigValue("QC0201.ITEM_GROUP"))){
					disabledField(columnModel);
				}
				if("Y".equals(JesConfig.getConfigValue("QC0201.FORM_ISHIDDEN"))&&flowId.equals(JesConfig.getConfigValue("QC0201.FLOW_ID_HIDDEN"))&&itemGroup.equals(JesConfig.getConfigValue("QC0201.ITEM_GROUP"))){
					hiddenField(columnModel);
				}
				
				List<String> columnJsList = columnJsMap.get(itemGroup);
				if (null == columnJsList) {
					columnJsList = new ArrayList<>();
					if (column.getColumnId().endsWith("_KEY_QC0201") && StringUtil.isEmpty(configData.get(column.getColumnId()))) {
						columnJsMap.put("hidden", columnJsList);
					}else {
						columnJsMap.put(itemGroup, columnJsList);
					}
				}
				// Each field model also receives the record's dataKey and the raw check flag, so
				// the editor templates can refer to them.
				columnModel.put("dataKey", dataKey);
				columnModel.put("checkFlag",updCheck);
				String js = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType()  + ".js", columnModel);
				columnJsList.add(js);
				columnModels.add(columnModel);
			}
			columnDataDesc.put(column.getColumnId(), column.getDataDesc());
		}
		
		Map<String, Object> model = new HashMap<>();
		model.put("columnDataDesc",StringUtil.jsonFromObject(columnDataDesc));
		List<Action> actionList= actionService.getActionList(flowId, stepId);
		for(Action action:actionList){
			// The submit action fills the single actionId, needMemo and actionName keys, and the
			// last match wins. The step's other actions are listed separately below.
			if("提交".equals(action.getActionName())){
				model.put("actionId", action.getActionId());
				model.put("needMemo", action.getNeedMemo());
				model.put("actionName", action.getActionName());
			}
		}		
		if("Y".equals(jsCheckPass)){
			model.put("jsCheckFlag", "Y");
		}else{
			model.put("jsCheckFlag", "N");
		}
		
		// upChShow is false only when the check flag is exactly N.
		if("N".equals(updCheck)){
			model.put("upChShow", false);
		}else {
			model.put("upChShow", true);
		}

		// When the QC0201 button keyed templateId.queryMessages has a script path, that script is
		// merged without a model and exposed as backMessages. The button is looked up twice.
		if(buttonService.getButtonByKey("QC0201",templateId+".queryMessages").getHttlJsClassPath()!=null){			
			model.put("showBackMessages", "Y");
			model.put("backMessages",TextTemplateUtil.mergingByClassPath(buttonService.getButtonByKey("QC0201",templateId+".queryMessages").getHttlJsClassPath()));
		}
		List<Map> actionList2 = new ArrayList<Map>();
		List<Action> actionList2s= actionService.getActionList(flowId, stepId);
		for(Action action:actionList2s){
				if(!"提交".equals(action.getActionName())){
					Map<String, Object> actionmap = new HashMap<String, Object>();
					actionmap.put("actionId", action.getActionId());
					actionmap.put("actionName",action.getActionName());
					actionmap.put("flowId",action.getFlowId());
					actionmap.put("actionIcon",action.getActionIcon());
					actionmap.put("needMemo",action.getNeedMemo());
					actionList2.add(actionmap);		
				}
		}
		model.put("actionList",actionList2);
		model.put("columnJsMap", columnJsMap);
		model.put("columnsList", columnModels);
		model.put("mainTitle", templateName);
		model.put("dataParam", tmplateRecord);
		model.put("dataKey", dataKey);
		model.put("templateId", templateId);
		model.put("tableName", tableName);
		model.put("flowId", flowId);
		model.put("stepId", stepId);
		model.put("fromStepId", fromStepId);
		model.put("dataDate", parm.get("dataDate") == null ? DateUtil.getToday(): (String) parm.get("dataDate"));
		model.put("instId", parm.get("bankId") == null ? LoginManager.getLogin().getInstId(): (String) parm.get("bankId"));
		// bankId is passed on as received and may be null, while instId falls back to the user's
		// institution.
		model.put("bankId", (String) parm.get("bankId"));
		model.put("pkParams", conditionBuilder.substring(5));
		model.put("title", "业务数据修改");
		// The update page has a single save URL, pointing at updateSingleSoloDataWrite.
		model.put("saveUpdateUrl", "updateSingleSoloDataWrite.ajax?f=*.DIS0401&ssId=" + ssId+"&stepId="+stepId+"&fromStepId="+fromStepId + "&flowId=" + flowId);
		model.put("bKeys", templateInfo.getBussinessKey());
		model.put("ssId", ssId);
		model.put("forceSubmit", templateInfo.getV0());
		//查询类型参数
		model.put("QQCSLX", parm.get("QQCSLX"));
		model.put("exValid", commonService.getExValidJS(templateId, ssId));
		if(StringUtil.isY(String.valueOf(parm.get("hideSubmit")))){
			model.put("hideSubmit",true);
		}else{
			model.put("hideSubmit",false);
		}
		//为页面添加扩展按钮
		ButtonModel button = buttonService.getButtonByKey(ssId, "singleView_button");
		
		// Unlike the view page, the extension button is added for every template.
		String script = button.getScript(model);
		model.put("expendButton",script);
		return TextTemplateUtil.mergingByClassPath("/vm/dis/ext/singleUpdateTemplate.js", model);
	}
	
	/**
	 * 更新单表业务数据
	 */
	@RequestMapping(value = "updateSingleSoloDataWrite.ajax", params = "f=*.DIS0401")
	@ResponseBody
	public EasyResult4FormSubmit updateSingleSoloDataWrite(@RequestParam MultiValueMap<String, Object> soloParam,
						   @RequestParam(value="templateId",required=false) String templateId){
		// Updates one record and its form sub-records, moves it along the flow when asked,
		// re-verifies it, and returns the data key, pk filter and PASS or NOPASS. Any exception is
		// logged and reported as a failed update.
		try {
			Map<String,Object> parm=disDataWriteSubService.getConvertValueMap(soloParam);
			// fields lists the system columns this update writes besides the form's own values:
			// current institution, operate flag E, DIS_USER with whatever value the form map
			// holds, a cleared verify status, and the modifying user and time.
			List<String> fields = new ArrayList<>();
			fields.add("DIS_CURR_INST");
			parm.put("DIS_CURR_INST", LoginManager.getLogin().getInstId());
			fields.add("DIS_OPERATE_FLAG");
			fields.add("DIS_USER");
			parm.put("DIS_OPERATE_FLAG", "E");
			parm.put("DIS_VERIFY_STATUS", "");
			fields.add("DIS_VERIFY_STATUS");
			//记录修改人修改时间
			fields.add("DIS_MODIFY_USER");
			fields.add("DIS_MODIFY_DATE");
			parm.put("DIS_MODIFY_USER", LoginManager.getUserId());
			parm.put("DIS_MODIFY_DATE", DateUtil.getNowTime());
			ActionContext actionContext = ActionContext.getInstance();
			DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
			// The comma-joined dataKey is mapped back to column values in template key order.
			// DIS_BANK_ID and DIS_DATA_DATE are taken from it only when the form left them empty.
			String[] keyVal = String.valueOf(parm.get("dataKey")).split(",");// 数据主键值
			Map<String, Object> map = DisExtSingleUtil.getDataKeyMap(templateInfo, keyVal);// 按模板主键解析出各字段值
			if(StringUtil.isEmpty(parm.get("DIS_BANK_ID"))){
				parm.put("DIS_BANK_ID", map.get("DIS_BANK_ID"));
			}
			if(StringUtil.isEmpty(parm.get("DIS_DATA_DATE"))){
				parm.put("DIS_DATA_DATE", map.get("DIS_DATA_DATE"));
			}
			// Form sub-templates are updated first, with the same field list, and the main record
			// after them.
			saveFormSub(parm,fields, templateInfo,false);
			disExtSingleConfigService.updateSoloDataWrite(templateId,parm,fields);
			// initActionContext fills the shared ActionContext with the key filter, table, flow,
			// action and current step before any flow move.
			initActionContext(actionContext,templateId,parm,(String) parm.get("flowId"));
			actionContext.put("ssId", parm.get("ssId"));
			String flowId =(String) actionContext.get("flowId");
			String stepId =(String) actionContext.get("stepId");
			String oldfromStepId = (String) parm.get("fromStepId");
			String toStepId = (String) parm.get("stepId");
			// A flow move happens only when the origin step list contains the record's current
			// step and the requested step differs from it. contains is a substring test. With
			// fromStepId fill,audit, current step fill and requested step audit, each action of
			// fill that leads to audit calls processSwitch once.
			if(oldfromStepId.contains(stepId)&& !toStepId.equals(stepId)){
				//当前步骤属于起始步骤且目标步骤不同时，执行到目标步骤的流转
				List<Action> actionList= actionService.getActionList(flowId, stepId);
				for(Action action:actionList){
					if(action.getToStepId().equals(toStepId)){
						actionService.processSwitch(actionContext);
					}
				}
			}
			
			int failCount = 0;
			// Templates with V9 java are checked by ValidatorHelper, using status field
			// DIS_VERIFY_STATUS with PASS or NOPASS; all others go through
			// disTigerVerifyService.singleVerify. Either way the failure counts add up into
			// failCount.
			if("java".equals(templateInfo.getV9())){
				TemplateInfo verifyInfo = new TemplateInfo();
				verifyInfo.setTemplateId(templateId);
				verifyInfo.setTableName(templateInfo.getTableName());
				verifyInfo.setPks(templateInfo.getBusinessKeys());
				verifyInfo.setSsId(templateInfo.getSsId());
				verifyInfo.setStatField("DIS_VERIFY_STATUS");
				verifyInfo.setStatPass("PASS");
				verifyInfo.setStatNotPass("NOPASS");
				verifyInfo.setRecord(parm);
				//更新后走一次校验
				failCount = failCount+validatorHelper.executeVerify(verifyInfo);
				//子表校验
				List<DisTemplateColumn> cols = templateInfo.getSublistCols();
				// Each sub-list column that holds a value is verified against its own template,
				// scoped to this parent table, column and value.
				for (DisTemplateColumn col : cols) {
					if(StringUtil.isEmpty(parm.get(col.getColumnId()))){
						continue;
					}
					String itemTypeArguments = col.getItemTypeArguments();
					DisTemplateInfo info = commonService.getTemplate(itemTypeArguments);
					TemplateInfo subverifyInfo = new TemplateInfo();
					subverifyInfo.setTemplateId(info.getTemplateId());
					subverifyInfo.setTableName(info.getTableName());
					subverifyInfo.setPks(info.getBusinessKeys());
					subverifyInfo.setSsId(info.getSsId());
					subverifyInfo.setStatField("DIS_VERIFY_STATUS");
					subverifyInfo.setStatPass("PASS");
					subverifyInfo.setStatNotPass("NOPASS");
					//所属主表
					subverifyInfo.setPaTable(templateInfo.getTableName());
					//所属主表子表字段id
					subverifyInfo.setPaTableSubField(col.getColumnId());
					subverifyInfo.setPaTableSubVal((String)parm.get(col.getColumnId()));
					failCount = failCount+validatorHelper.executeVerify(subverifyInfo);
				}
			}else{
				failCount = disTigerVerifyService.singleVerify(templateId,String.valueOf(parm.get("DIS_BANK_ID")),String.valueOf(parm.get("DIS_DATA_DATE")),parm);
			}
			
			// The key filter is rebuilt from the submitted key values with quotes doubled; at
			// least one business key is needed for the substring taken below.
			List<String> bussinessKeyStr = templateInfo.getBusinessKeys();
			StringBuffer conditionBuilder = new StringBuffer();
			StringBuilder bkbf = new StringBuilder();
			for (String stp: bussinessKeyStr) {
				Object paramstp = parm.get(stp);
				bkbf.append(",").append(paramstp);
				conditionBuilder.append(" and ").append(stp)
							.append(" = '").append(sqlLiteral(paramstp)).append("'");
			}
			// Zero failures across the main and sub-list checks means PASS, and any failure means
			// NOPASS.
			String verifyState = (failCount == 0? "PASS" :"NOPASS");
			Object dataKey = parm.get("dataKey");
			EasyResult4FormSubmit easyret=new EasyResult4FormSubmit(true,"修改业务数据成功！");
			// Without a submitted dataKey, the result's dataKey is rebuilt from the business-key
			// values, for example A1,B2, and no pk filter or verify state is returned.
			if (StringUtil.isEmpty(dataKey)) {
				easyret.setResult(new EasyMap().putValue("dataKey", bkbf.substring(1)));
			}else {
				easyret.setResult(new EasyMap().putValue("dataKey",(String) parm.get("dataKey"))
												.putValue("pkParams", conditionBuilder.substring(5))
												.putValue("verifyState", verifyState));
			}
			return easyret;
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false,"修改业务数据失败！");
		}
	}
	
	/**
	 * Writes the sub-form part of a record. For each formSub column whose item type argument names
	 * a sub-template, it picks map entries starting with DIS_ or with that id plus a dot and
	 * strips that prefix. With sub-template SUB1, key SUB1.NAME becomes NAME and DIS_BANK_ID is
	 * copied unchanged. On insert an empty selection is skipped and the rest goes into the
	 * sub-template's table; on update the selection goes to updateSoloDataWrite with the caller's
	 * field list.
	 */
	private void saveFormSub(Map<String,Object> parm, List<String> fields, DisTemplateInfo templateInfo , boolean isInsert) {
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		for (DisTemplateColumn col: columns) {
			if("formSub".equals(col.getItemType())){
				String subTemplateId = col.getItemTypeArguments();
				if(StringUtil.isBlank(subTemplateId)){
					continue;
				}
				Map<String,Object> formSubData = new HashMap<String,Object>();
				Set<String> keySet = parm.keySet();
				for (String key :keySet) {
					if(key.startsWith("DIS_")|| key.startsWith(subTemplateId+".")){
						formSubData.put(key.replace(subTemplateId+".",""), parm.get(key));
					}
				}
				if(isInsert){
					if(formSubData.size()<1){
						continue;
					}
					DisTemplateInfo subTemplate = commonService.getTemplate(subTemplateId);
					commonService.insertDataWrite(subTemplate.getBussinessTName(), formSubData, subTemplate.getDisTemplateColumn());
				}else{
					disExtSingleConfigService.updateSoloDataWrite(subTemplateId,formSubData,fields);
					
				}
			}
		}
	}

	/**
	 * Prepares the ActionContext for a flow move. pkParams is built from the template's
	 * business-key columns in column order, with missing values written as empty strings and
	 * quotes doubled, so key ACC with no value yields ACC = ''. The template needs at least one
	 * business-key column for substring(5).
	 */
	private void initActionContext(ActionContext ap, String templateId, Map<String, Object> parm, String flowId) {
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		String pkParams = "";
		for (DisTemplateColumn col : columns) {
			String key = col.getColumnId();
			if(col.businessKey()){
				String val = StringUtil.isEmpty(parm.get(key)) ? "" : String.valueOf(parm.get(key));
				pkParams += " and " + key + " = '" + sqlLiteral(val) + "'";
			}
		}
		ap.put("pkParams", pkParams.substring(5));
		ap.put("tableName", templateInfo.getTableName());
		ap.put("flowId", flowId);
		ap.put("actionId", parm.get("actionId"));
		// The step comes from the record's DIS_CURR_STEP, with StringUtil.nvl choosing the request
		// stepId when that is missing.
		ap.put("stepId", StringUtil.nvl((String) parm.get("DIS_CURR_STEP"),(String) parm.get("stepId")));
	}

	@RequestMapping(value="singleSaveSoloDataWrite.ajax",params="f=*.DIS0401")
	@ResponseBody
	public EasyResult4FormSubmit singleSaveSoloDataWrite(@RequestParam MultiValueMap<String, Object> soloParam){
		// Inserts a new record. It fills insert parameters, rejects duplicates by business key,
		// takes the initial flow status from the flow's first step, inserts the sub-forms and the
		// row, verifies the row and stores PASS or NOPASS. Any exception is logged and reported as
		// a failed insert.
		try {
			Map<String,Object> parm=disDataWriteSubService.getConvertValueMap(soloParam);
			String templateId = (String) parm.get("templateId");
			if(StringUtil.isEmpty(templateId)){
				return new EasyResult4FormSubmit(false,"缺少模板");
			}
			DisTemplateInfo templateInfo = disExtSingleConfigService.getTemplate(templateId);
			String tableName = templateInfo.getBussinessTName();
			List<String> bussinessKeyStr = templateInfo.getBusinessKeys();
			StringBuffer conditionBuilder = new StringBuffer();
			// 主键条件的参数化形式及其取值
			StringBuilder paramCondition = new StringBuilder();
			List<Object> keyArgs = new ArrayList<Object>();
			
			// The service fills parameters before the key conditions are built, so any key values
			// it puts into parm are used in them.
			if("inst_auth".equals(templateInfo.getV7())){
				disTigerFlowService.insertParamsByAuth(parm);
			}else{
				disTigerFlowService.insertParams(parm);
			}
			
			// Two key conditions are kept side by side. The literal one, with doubled quotes, is
			// returned to the page as pkParams. The placeholder one, with its values in keyArgs,
			// drives the count and the status update.
			for (String stp: bussinessKeyStr) {
				conditionBuilder.append(" and " + stp + " = '" + sqlLiteral(parm.get(stp)) + "'");
				paramCondition.append(" and " + stp + " = ?");
				keyArgs.add(String.valueOf(parm.get(stp)));
			}
			// With keys ACC and SEQ this runs select count(1) from T where (1=1) and ACC = ? and
			// SEQ = ?, and any existing row stops the insert.
			String sql="select count(1) from " +tableName+ " where (1=1) "+paramCondition;
			int num = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class, keyArgs.toArray());
			if(num !=0){
				return new EasyResult4FormSubmit(false,"该数据已经存在，请修改主键");
			}
			//初始化状态为第一步状态，从第一步的action往toStep中找，如果存在，则说明是第一步提交的action
			//如果不存在没有配置第一步提交的to步骤，则认为此单据是本人填报生成的单据，状态为填报
			String toStep = (String) parm.get("stepId");
			// The initial status comes from the first-step action whose target equals the
			// requested stepId: its status alias becomes DIS_FLOW_STATUS and the requested step
			// becomes DIS_CURR_STEP. A non-null action list with no matching action leaves
			// insertDataWrite at 0, which produces the workflow definition error.
			Flow flow = flowService.getFlow((String) parm.get("flowId"));
			List<Action> actionList= actionService.getActionList(flow.getFlowId(), flow.getFirstStep());
			int insertDataWrite =0;
			if(null !=actionList){
				for(Action action:actionList){
					if(toStep.equals(action.getToStepId())){
						parm.put("DIS_FLOW_STATUS", action.getStatusAlias());
						parm.put("DIS_CURR_STEP", toStep);
						saveFormSub(parm, null, templateInfo, true);
						insertDataWrite = commonService.insertDataWrite(tableName,parm,templateInfo.getDisTemplateColumn());
						break;
					}else {
						continue;
					}
				}
			}else{
				// With no action list at all, the row is inserted with the fixed fill status and
				// without its sub-forms.
				parm.put("DIS_FLOW_STATUS", "填报");
				parm.put("DIS_CURR_STEP", toStep);
				insertDataWrite = commonService.insertDataWrite(tableName,parm,templateInfo.getDisTemplateColumn());
			}
			// Only exactly one inserted row counts as success; any other count falls through to
			// the error message.
			if(insertDataWrite == 1){
				//新增完要对新增的数据进行校验
				String bankId = StringUtil.isEmpty(String.valueOf(parm.get("DIS_BANK_ID")))?LoginManager.getLogin().getInstId():String.valueOf(parm.get("DIS_BANK_ID"));
				disDataWriteSubService.singleVerify(templateId,bankId,String.valueOf(parm.get("DIS_DATA_DATE")),parm);
				//重新更新一遍校验状态
				DisTemplateInfo templateInfo2 = commonService.getTemplate(templateId);
				String tableName2 = templateInfo2.getBussinessTName();
				List<String> bussinessKeyStr2 = templateInfo2.getBusinessKeys();
				StringBuilder bkbf = new StringBuilder();
				for (String stp: bussinessKeyStr2) {
					Object paramstp = parm.get(stp);
					bkbf.append(",").append(paramstp);
				}
				String updateSql = "update "+tableName2+" set DIS_VERIFY_STATUS=? where 1=1"+paramCondition;
				String sql2 ="select count(*) from dis_verify_info where TEMPLATE_ID=? and DATA_KEY=?";
				// Verify messages are counted in dis_verify_info by template id and the
				// comma-joined key values, and zero rows means PASS.
				int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql2, Integer.class, templateId, bkbf.substring(1));
				String verifyState;
				List<Object> updateArgs = new ArrayList<Object>(keyArgs);
	            if (count == 0) {
	                verifyState = "PASS";
	                // The status is put in front of the key values so that it binds the first
	                // placeholder, DIS_VERIFY_STATUS=?; key values [A1] become [PASS, A1].
	                updateArgs.add(0, verifyState);
	                JdbcSupportDAO.getJdbcTemplate().update(updateSql, updateArgs.toArray());
	            } else {
	                verifyState = "NOPASS";
	                updateArgs.add(0, verifyState);
	                JdbcSupportDAO.getJdbcTemplate().update(updateSql, updateArgs.toArray());
	            }
	            
				EasyResult4FormSubmit easyret=new EasyResult4FormSubmit(true,"新增业务数据成功！");
				easyret.setResult(new EasyMap().putValue("dataKey",bkbf.substring(1))
						.putValue("pkParams", conditionBuilder.substring(5))
						.putValue("errorNum", count)
						.putValue("verifyState", verifyState));
				return easyret;
			}
			return new EasyResult4FormSubmit(false,"新增业务数据失败！工作流定义错误,没有toStep:["+toStep+"]的Action。");
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false,"新增业务数据失败！");
		}
	}
	
	/**
	 * 删除单表业务数据
	 */
	@RequestMapping(value = "deleteSingleData.ajax", params = "f=*.DIS0401")
	@ResponseBody
	public String deleteColumnData(@RequestBody Map<String, Object> parm){
		// Deletes one record after checking that the template allows deletion, and answers with a
		// plain message string. Success is reported only when the service returns exactly 1. The
		// data source, current step and flow fields from the body are passed to
		// deleteSingleBusinessData.
		try {
			Map<String, String> pkObject = (Map<String, String>) parm.get("pkObject");
			String flowId = (String) parm.get("flowId");
			String ssId = (String) parm.get("ssId");
			String stepId = (String) parm.get("stepId");
			String fromStepId = (String) parm.get("fromStepId");
			String dataFrom = (String) parm.get("DIS_DATA_FROM");
			String currStep = (String) parm.get("DIS_CURR_STEP");
			String templateId = (String) parm.get("templateId");
			DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
			//模板不允许删除时直接返回
			if(!"Y".equals(templateInfo.getDeleteable())){
				return "该模板不允许删除源数据！";
			}
			String desTableName = templateInfo.getBussinessTName();
			int delResult = disExtSingleConfigService.deleteSingleBusinessData(dataFrom,currStep,
					ssId,desTableName, flowId, stepId, fromStepId, pkObject);
			if(delResult == 1){
				return "删除业务数据成功！";
			}else{
				return "删除业务数据失败！";
			}
		} catch (Exception e) {
			logger.error("删除业务数据失败！",e);
			return "删除业务数据失败！";
		}
	}
	
	/**
	 * 保存单表数据后进行校验
	 */
	@RequestMapping(value = "disExtSingleVerify.ajax", params = "f=*.DIS0401")
	@ResponseBody
	public EasyResult4FormSubmit disExtSingleVerify(@RequestParam("templateId") String templateId,
										 	  @RequestParam("dataDate") String dataDate,
										 	  @RequestParam("bankId") String bankId,
										 	  @RequestParam MultiValueMap<String, Object> soloFormData,
										 	  @RequestParam(value = "dataKey", required = false) String dataKey,
										 	  @RequestParam(value="stepId") String stepId,
										 	  @RequestParam(value="fromStepId") String fromStepId) {
		// Saves the form and then verifies the record. A blank dataKey means insert through
		// singleSaveSoloDataWrite; otherwise the record is updated through
		// updateSingleSoloDataWrite. After a successful save, disTigerVerifyService.singleVerify
		// runs once more on the converted form map, and its outcome replaces the message.
		List<Object> flowIds = null;
		EasyResult4FormSubmit easyResult = null;
		Map<String, Object> parm = disDataWriteSubService.getConvertValueMap(soloFormData);
		if(StringUtil.isBlank(dataKey)){
			//新增数据
			easyResult = singleSaveSoloDataWrite(soloFormData);
		}else{
			// stepId, dataKey and fromStepId go both into the local map used for the later
			// verification and, appended, into the multi-value form that the update handler
			// converts again.
			parm.put("stepId", stepId);
			soloFormData.add("stepId", stepId);
			flowIds = soloFormData.get("flowId");
			// Only the first submitted flowId value is used.
			for(Object flowId: flowIds){
				parm.put("flowId", (String) flowId);
				break;
			}
			parm.put("dataKey", dataKey);
			soloFormData.add("dataKey", dataKey);
			parm.put("fromStepId", fromStepId);
			soloFormData.add("fromStepId", fromStepId);
			easyResult = updateSingleSoloDataWrite(soloFormData, templateId);
		}
		if(easyResult.isSuccess()){
			try {
				disTigerVerifyService.singleVerify(templateId, bankId, dataDate, parm);
				easyResult.setMsg("校验完成！");
			} catch (Exception e) {
				easyResult.setSuccess(false);
				easyResult.setMsg("校验时出错！");
				logger.error("校验时出错:", e);
			}
		}
		return easyResult;
	}
	
	/**
	 * 新增业务数据
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="saveDataWrite.ajax",params="f=*.DIS0401")
	@ResponseBody
	public EasyResult4FormSubmit saveDataWrite(@RequestParam MultiValueMap<String, Object> soloParam,
						   @RequestParam(value="dataDate",required=false) String dataDate,
						   @RequestParam(value="instId",required=false) String instId,
						   @RequestParam(value="templateId",required=false) String templateId){
		// Inserts a record outside the workflow. The duplicate check uses the business keys plus
		// the requested data date and institution. The row is stamped with the current user,
		// operate flag A, source USER and edit lock N before insertion.
		try {
			Map<String,Object> parm=disDataWriteSubService.getConvertValueMap(soloParam);
			DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
			String tableName = templateInfo.getBussinessTName();
			List<String> bussinessKeyStr = templateInfo.getBusinessKeys();
			Map pkObject = new HashMap();
			for (String stp: bussinessKeyStr) {
				pkObject.put(stp, parm.get(stp));
			}
			pkObject.put("DIS_DATA_DATE", dataDate);
			pkObject.put("DIS_BANK_ID", instId);
			List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
			//已存在同主键数据时不允许新增
			if(!StringUtil.isEmpty(commonService.getTmplateRecord(tableName, columns, pkObject))){
				return new EasyResult4FormSubmit(false,"该数据已经存在，请修改主键");
			}
			parm.put("DIS_USER", LoginManager.getLogin().getUserId());
			parm.put("DIS_OPERATE_FLAG", "A");
			parm.put("DIS_DATA_FROM", "USER");
			parm.put("DIS_EDIT_LOCK", "N");
			parm.put("DIS_DATA_DATE", dataDate);
			parm.put("DIS_BANK_ID", instId);
			if(commonService.insertDataWrite(tableName,parm,columns) == 1){
				EasyResult4FormSubmit easyret=new EasyResult4FormSubmit(true,"新增业务数据成功！");
				// The returned dataKey joins the business-key values of the inserted map.
				easyret.setResult(new EasyMap().putValue("dataKey", getDataKey(templateId, parm)));
				return easyret;
			}
			return new EasyResult4FormSubmit(false,"新增业务数据失败！");
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false,"新增业务数据失败！");
		}
	}
	
	/**
	 * 单条数据的校验结果列表
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="getSingleVerifyInfoList.ajax",params="f=*.DIS0401")
	@ResponseBody
	public Map<String, Object> getSingleVerifyInfoList(@RequestParam("start") int start,
													   @RequestParam("limit") int limit,
													   @RequestParam("templateId") String templateId,
													   @RequestParam(value = "dataKey", required = false) String dataKey) {
		// Returns one page of verify messages for the record named by dataKey, with the total,
		// under total and datas. Non-empty sub-list column values of that record are added to the
		// query parameters as sublistKeys.
		Map<String, Object> result = new HashMap<>();
		Map queryParam = new HashMap();
		queryParam.put("templateId", templateId);
		queryParam.put("dataKey", dataKey);
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		Map tmplateRecord = commonService.getTmplateRecord(templateInfo.getTableName(), columns, dataKey);
		List<String> sublistKeys = new ArrayList<>();
		for (DisTemplateColumn column : columns) {
			if (column.isSublistColumn() && !StringUtil.isEmpty(tmplateRecord.get(column.getColumnId()))) {
				sublistKeys.add(tmplateRecord.get(column.getColumnId()).toString());
			}
		}
		if (!sublistKeys.isEmpty()) {
			queryParam.put("sublistKeys", sublistKeys);
		}
		int total = disTigerVerifyService.getTigerVerifyInfoCount(queryParam);
		List datas = disTigerVerifyService.getTigerVerifyInfoPagging(start, limit, queryParam);
		for (Map data : (List<Map>) datas) {
			DisTemplateInfo info = commonService.getTemplate((String) data.get("TEMPLATE_ID"));
			if (null != info) {
				data.put("TEMPLATE_NAME", info.getTemplateName());
				DisTemplateColumn column = info.getColumn((String) data.get("COLUMN_ID"));
				if (null != column) {
					data.put("COL_NAME", column.getColumnName());
				}
				List<DisTemplateColumn> keyColumns = info.getBussinessKey();
				String rowDataKey = (String) data.get("DATA_KEY");
				// KEY_DESC pairs each key column name with its value from DATA_KEY. split with
				// limit -1 keeps trailing empty values, so for key columns Account and Task the
				// key A1, gives Account:[A1] Task:[]. Values beyond the end of the key also print
				// as empty brackets.
				if (!keyColumns.isEmpty() && StringUtil.isNotBlank(rowDataKey)) {
					StringBuilder keyDesc = new StringBuilder();
					String[] keyValues = rowDataKey.split(",", -1);
					for (int i = 0; i < keyColumns.size(); i++) {
						keyDesc.append(keyColumns.get(i).getColumnName()).append(":[")
								.append(i < keyValues.length ? keyValues[i] : "").append("] ");
					}
					data.put("KEY_DESC", keyDesc.toString());
				}
			}
		}
		result.put("total", total);
		result.put("datas", datas);
		return result;
	}
	
	/**
	 * 递归收集子表模板ID
	 */
	@SuppressWarnings({ "rawtypes" })
	private List<String> getTemplateIds(String templateId, List<String> templateIds) {
		// Collects sub-list template ids depth-first into templateIds and returns that same list.
		// An item type argument may hold several comma-separated ids, and each one is added and
		// descended into. The already-collected test compares the whole argument string, so S1,S2
		// is checked as one string, not id by id.
		List sublistCols = commonService.getTemplate(templateId).getSublistCols();
		for (Object sublistCol : sublistCols) {
			String itemTypeArguments = ((DisTemplateColumn) sublistCol).getItemTypeArguments();
			if (!templateIds.contains(itemTypeArguments) && StringUtil.isNotEmpty(itemTypeArguments)) {
				for (String subTemplateId : itemTypeArguments.split(",")) {
					templateIds.add(subTemplateId);
					getTemplateIds(subTemplateId, templateIds);
				}
			}
		}
		return templateIds;
	}
	
	/**
	 * 模板及其子表模板的校验结果列表
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="getVerifyInfoList.ajax",params="f=*.DIS0401")
	@ResponseBody
	public Map<String, Object> getVerifyInfoList(@RequestParam("start") int start,
												 @RequestParam("limit") int limit,
												 @RequestParam("templateId") String templateId,
												 @RequestParam(value = "dataKey", required = false) String dataKey) {
		// Pages verify messages for the logged-in user across a template and all its sub-list
		// templates; RowBounds takes start as the offset and limit as the page size. Rows are
		// labelled twice: first from each row's own template, then from the requested template,
		// whose column names overwrite COL_NAME when the column id exists there.
		Map<String, Object> result = new HashMap<>();
		String userId = LoginManager.getUserId();
		List<String> templateIds = new LinkedList<>();
		templateIds.add(templateId);
		getTemplateIds(templateId, templateIds);
		Map queryParam = new HashMap();
		queryParam.put("templateIds", templateIds);
		queryParam.put("userId", userId);
		int total = disExtSingleConfigMapper.getVerifyInfoCount(queryParam);
		List datas = disExtSingleConfigMapper.getVerifyInfoPagging(queryParam, new RowBounds(start, limit));
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columns = templateInfo.getDisTemplateColumn();
		for (Map data : (List<Map>) datas) {
			DisTemplateInfo info = commonService.getTemplate((String) data.get("TEMPLATE_ID"));
			if (null != info) {
				data.put("TEMPLATE_NAME", info.getTemplateName());
				DisTemplateColumn column = info.getColumn((String) data.get("COLUMN_ID"));
				if (null != column) {
					data.put("COL_NAME", column.getColumnName());
				}
				List<DisTemplateColumn> keyColumns = info.getBussinessKey();
				String rowDataKey = (String) data.get("DATA_KEY");
				if (!keyColumns.isEmpty() && StringUtil.isNotBlank(rowDataKey)) {
					StringBuilder keyDesc = new StringBuilder();
					String[] keyValues = rowDataKey.split(",", -1);
					for (int i = 0; i < keyColumns.size(); i++) {
						keyDesc.append(keyColumns.get(i).getColumnName()).append(":[")
								.append(i < keyValues.length ? keyValues[i] : "").append("] ");
					}
					data.put("KEY_DESC", keyDesc.toString());
				}
			}
		}
		List<DisTemplateColumn> keyColumns = templateInfo.getBussinessKey();
		Map<String, DisTemplateColumn> columnMap = new HashMap<>();
		for (DisTemplateColumn column : columns) {
			columnMap.put(column.getColumnId(), column);
		}
		//按当前模板补充字段名称和主键字段值
		for (Map data : (List<Map>) datas) {
			String columnId = (String) data.get("COLUMN_ID");
			if (!StringUtil.isBlank(columnId)) {
				DisTemplateColumn column = columnMap.get(columnId);
				if (null != column) {
					data.put("COL_NAME", column.getColNameOrId());
				}
			}
			// Key values are spread into fields named after the requested template's key columns
			// only when the counts match. split without a limit drops trailing empties, so A1,
			// against two key columns yields one value and nothing is added.
			String rowDataKey = (String) data.get("DATA_KEY");
			if (!StringUtil.isBlank(rowDataKey)) {
				String[] keyValues = rowDataKey.split(",");
				if (keyValues.length == keyColumns.size()) {
					for (int i = 0; i < keyValues.length; i++) {
						data.put(keyColumns.get(i).getColumnId(), keyValues[i]);
					}
				}
			}
		}
		result.put("total", total);
		result.put("datas", datas);
		return result;
	}
	
	/**
	 * 单表数据集校验
	 * @param templateId 模板代码
	 * @param dataDate 报表数据日期
	 * @param stepId 要验证的步骤
	 * @return 校验结果
	 */
	@RequestMapping(value="disExtVerify.ajax",params="f=*.DIS0401")
	@ResponseBody
	public int disVerify(@RequestParam("templateId") String templateId,
						  @RequestParam("dataDate") String dataDate,
						  @RequestParam("stepId") String stepId,
						  @RequestParam("bankId") String bankId) {
		// Verifies the template's data set for the given step and returns the service's integer
		// result. The service receives templateId and stepId, with all its other arguments null.
		return disTigerVerifyService.verify(templateId, null, null, stepId, null, null);
	}
	
	/**
	 * 单表数据集校验（异步线程）
	 * @param templateId 模板代码
	 * @param dataDate 报表数据日期
	 * @param stepId 要验证的步骤
	 * @return 校验线程ID
	 */
	@RequestMapping(value="disExtAsynVerify.ajax",params="f=*.DIS0401")
	@ResponseBody
	public Object disAsynVerify(@RequestParam("templateId") String templateId,
								@RequestParam("dataDate") String dataDate,
								@RequestParam("stepId") String stepId,
								@RequestParam("bankId") String bankId) {
		
		// A fresh thread UUID on the login identifies this run and is returned to the caller. The
		// login is captured here and set again inside the worker before verify runs, because the
		// worker runs on another thread.
		final String threadId = LoginManager.getLogin().reInitThreadUuid();
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			@Override
			public void run() {
				LoginManager.setLogin(login);
				disTigerVerifyService.verify(templateId, null, null, stepId, null, null,threadId);
			}
		});
		return threadId;
	}
	
	/**
	 * 导出当前页数据
	 */
	@RequestMapping(value = "exportSingleReport.do", params = "f=*.DIS0401")
	public void exportReport(HttpServletResponse response,
							 @RequestParam("templateId") String templateId,
							 @RequestParam("ssId") String ssId,
							 @RequestParam(value ="fs",required=false) String[] fs,
							 @RequestParam(value ="vs",required=false) String[]vs) {
		// Filter fields fs and values vs pair up by index, stopping at the shorter array. Every t.
		// in a field name is removed, so t.ACC becomes ACC. Without fs there are no filters.
		Map<String,String> map  = new HashMap<String,String>();
		if(fs !=null){
			for(int i=0;i<fs.length;i++){
				if(vs.length<=i){
					break;
				}
				map.put(fs[i].replaceAll("t\\.", ""), vs[i]);
			}
		}
		disDataWriteSubService.exportByToTemplate(templateId, map, response,null,false);
	}
	
	/**
	 * 单表校验结果导出报表
	 */
	@RequestMapping(value = "singleExportVerify.do", params = "f=*.DIS0401")
	public void exportVerify(HttpServletResponse response,
							 @RequestParam("ssId") String ssId,
							 @RequestParam("templateId") String templateId) {
		// Exports every verify message of the template to a spreadsheet named with today's date
		// plus _verify; single quotes in templateId are doubled inside the SQL literal.
		String fileName = DateUtil.getToday() + "_verify";
		String sql = "SELECT * FROM dis_verify_info WHERE TEMPLATE_ID='"+templateId.replace("'", "''")+"'";
		excelExportService.export(sql, response, fileName);
	}
	
	/**
	 * 单表导入
	 */
	@ResponseBody
	@RequestMapping(value="importSingleReport.do", params="f=*.DIS0401")
	public String importSingleReport(HttpServletRequest request,
			 					 @RequestParam("file") MultipartFile file,
			 					 @RequestParam("ssId") String ssId,
			 					 @RequestParam("templateId") String templateId,
			 					 @RequestParam("opType") String opType,
			 					 @RequestParam("dataCheck") String dataCheck,
			 					 @RequestParam(value="hasDis",required=false,defaultValue="true") Boolean hasDis,
			 					 @RequestParam("fromStepId") String fromStepId,
			 					 @RequestParam("stepId") String stepId,
			 					 @RequestParam("flowId")String flowId ) {
			// Copies the upload to a temp file in the JES temp dir, using the original file name
			// as its suffix, then hands it to disExtThreadUpload with a new UUID that is returned
			// as the result message. A copy failure returns an error before any import. An empty
			// file or a failed start deletes the temp file, while on success the file is left to
			// the upload service.
			File tempFile = null;
			try {
				tempFile = File.createTempFile("temp", file.getOriginalFilename(), new File(FileUtil.getJesTempDir()));
				FileOutputStream fo = new FileOutputStream(tempFile);
				InputStream i = null;
				try {
					i = file.getInputStream();
					IOUtil.copy(i, fo);
				} finally {
					try {
						i.close();
					} catch (Exception e) {
					}
					try {
						fo.close();
					} catch (Exception e) {
					} finally {
						fo.close();
					}
				}
			} catch (IOException e) {
				logger.error("创建临时文件失败:", e);
				return StringUtil.jsonFromObject(new EasyResult4FormSubmit(false, "创建临时文件失败!"));
			}
			EasyResult4FormSubmit res = null;
			if (null != file && 0 < tempFile.length()) {
				String threadId =StringUtil.getUUID();
				try {
					importExportService.disExtThreadUpload(templateId, LoginManager.getLogin().getInstId(),
							DateUtil.getToday(), opType,  tempFile, ssId,threadId,
							dataCheck,hasDis,fromStepId,stepId,flowId);
					res = new EasyResult4FormSubmit(true,threadId.toString());
				} catch (Exception e) {
					logger.error("报表模板导入解析失败:", e);
					res = new EasyResult4FormSubmit(false, e.toString());
					tempFile.delete();
				}
			} else {
				res = new EasyResult4FormSubmit(false, "无法解析导入文件!");
				tempFile.delete();
			}
			return StringUtil.jsonFromObject(res);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="getDetailPanelByGRZH.do", params="f=*.GRZH")
	@ResponseBody
	public String getDetailPanelByGRZH(@RequestParam Map<String, String> params) {
		// Loads a GRZH record by UU_ID from the table named by TEMPLATE_ID, checked as an
		// identifier, and forwards to the view or update page with a pk object of UU_ID, data date
		// and bank id. When several rows match, the last row's date and bank win; a failed lookup
		// is only logged.
		Map<String, Object> model = new HashMap<>();
		Map<String, Object> pkObject = new HashMap<>();
		String operateType = params.get("OPERATE_TYPE");
		String baseId = params.get("UU_ID");
		String templateId  = params.get("TEMPLATE_ID");
		model.put("templateId", templateId);
		model.put("ssId", params.get("ssId"));
		model.put("flowId", params.get("flowId"));
		model.put("stepId", params.get("stepId"));
		model.put("fromStepId", params.get("fromStepId"));
		pkObject.put("UU_ID", baseId);
		try {
			String sql = "select * from " + checkIdentifier(templateId) + " where UU_ID=?";
			List<Map<String, Object>> baseInfos = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, baseId);
			for (Map<String, Object> map : baseInfos) {
				pkObject.put("DIS_DATA_DATE", map.get("DIS_DATA_DATE"));
				pkObject.put("DIS_BANK_ID", map.get("DIS_BANK_ID"));
				model.put("bankId", map.get("DIS_BANK_ID"));
				model.put("dataDate", map.get("DIS_DATA_DATE"));
			}
			model.put("pkObject", pkObject);
		} catch (Exception e) {
			logger.error("获取参数信息失败", e);
		}
		// look opens the view page, hiding submit when the step is fill; any other operate type
		// opens the update page.
		if ("look".equals(operateType)) {
			if("fill".equals(params.get("stepId"))){
				model.put("hideSubmit", "Y");
			}
			return this.getSingleViewPage(model);
		}
		return this.getSingleSoloUpdatePage(model);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="getDetailPanelByQC0201.do", params="f=*.QC0001")
	@ResponseBody
	public String getDetailPanelByQC0201(@RequestParam Map<String, String> params) {
		// Builds the same forwarding map for a QC0201 account record found by ACCOUNT_NO and
		// TASK_NUMBER. The LinkedHashMap keeps those two keys first and in that order, so the pk
		// condition lists them the same way. Flow, step, bank and date come from the row, and the
		// subsystem is always QC0201; with no row those keys stay absent.
		Map<String, Object> model = new HashMap<>();
		Map<String, Object> pkObject = new LinkedHashMap<>();
		String operateType = params.get("OPERATE_TYPE");
		String ACCOUNT_NO = params.get("ACCOUNT_NO");
		String TASK_NUMBER = params.get("TASK_NUMBER");
		model.put("queryFlag", params.get("queryFlag"));
		model.put("templateId", params.get("TEMPLATE_ID"));
		pkObject.put("ACCOUNT_NO", ACCOUNT_NO);
		pkObject.put("TASK_NUMBER", TASK_NUMBER);
		String sql = "select * from qc_pub_fb_account_base where ACCOUNT_NO=? and TASK_NUMBER=?";
		try {
			List<Map<String, Object>> baseInfos = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, ACCOUNT_NO, TASK_NUMBER);
			for (Map<String, Object> map : baseInfos) {
				// pkFilter names the account column ACCOUNT_ID and puts the request values in as
				// quoted literals.
				model.put("pkFilter", "ACCOUNT_ID='" + ACCOUNT_NO + "' and TASK_NUMBER='" + TASK_NUMBER + "'");
				pkObject.put("DIS_DATA_DATE", map.get("DIS_DATA_DATE"));
				pkObject.put("DIS_BANK_ID", map.get("DIS_BANK_ID"));
				model.put("flowId", map.get("QC_FLOW_ID"));
				model.put("ssId", "QC0201");
				model.put("stepId", map.get("QC_STEP_ID"));
				model.put("fromStepId", map.get("QC_STEP_ID"));
				model.put("bankId", map.get("DIS_BANK_ID"));
				model.put("dataDate", map.get("DIS_DATA_DATE"));
			}
			model.put("pkObject", pkObject);
		} catch (Exception e) {
			logger.error("获取参数信息失败", e);
		}
		if ("look".equals(operateType)) {
			return this.getSingleViewPage(model);
		}
		return this.getSingleSoloUpdatePage(model);
	}
	
	private void hiddenField(Map<String,Object> model){
		model.put("hidden", true);
	}
	
	private void disabledField(Map<String,Object> model){
		model.put("readOnly", true);
	}
	
	/**
	 * Accepts a name made of word characters with at most one dotted qualifier, such as ACC or
	 * schema.T_DATA, and returns it unchanged. Null, or anything else such as a name with a space
	 * or a quote, throws IllegalArgumentException.
	 */
	private static String checkIdentifier(String name) {
		if (name == null || !name.matches("\\w+(\\.\\w+)?")) {
			throw new IllegalArgumentException("invalid identifier: " + name);
		}
		return name;
	}
	
	/**
	 * Prepares a value for a single-quoted SQL literal by doubling each single quote, so O'Neil
	 * becomes O''Neil. A null value becomes the text null, because String.valueOf is used.
	 */
	private static String sqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getPseudeRenderer(Map<String, Object> map, String flowId) {
		// Builds an id-to-name JSON renderer from the flow's steps; when the flow has no steps, no
		// renderer is set.
		Map<String,String> retMap=new HashMap<String,String>();
		LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
		if(steps==null){
			return;
		}
		for(Map.Entry<String, Step> entry :steps.entrySet() ){
			retMap.put(entry.getKey(), steps.get(entry.getKey()).getStepName());
		}
		map.put("renderer", StringUtil.jsonFromObject(retMap));		
	}

	/**
	 * Turns the cached dictionary named by the column's item type arguments into a key-to-value
	 * JSON object. An absent or empty dictionary yields null, which both setListValue overloads
	 * treat as no renderer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getRenderer(DisTemplateColumn column) {
		//获取模板字典项的renderer值
		Map<Object,Object> retMap=new HashMap<Object,Object>();
		List<Map> gridData = dictionaryService.getDictListFromCache(column.getItemTypeArguments());
		if(gridData==null||gridData.size()<1){
			return null;
		}
		for(Map m:gridData){
			retMap.put(m.get("key"), m.get("value"));
		}
		return StringUtil.jsonFromObject(retMap);
	}
	
	/**
	 * Joins the record's business-key values with commas in key-column order, so keys ACC and SEQ
	 * with values A1 and 7 give A1,7, and a null value prints as null. deleteCharAt removes the
	 * leading comma and throws when the template has no business keys.
	 */
	private String getDataKey(String templateId, Map<String, Object> tmplateRecord) {
		DisTemplateInfo disTemplateInfo = disExtSingleConfigService.getTemplate(templateId);
		List<DisTemplateColumn> bussinessKey = disTemplateInfo.getBussinessKey();
		StringBuilder sb = new StringBuilder();
		for (DisTemplateColumn dtc : bussinessKey) {
			sb.append(",").append(tmplateRecord.get(dtc.getColumnId()));
		}
		sb.deleteCharAt(0);
		return sb.toString();
	}
	/**
	 * 查看 信息查询登记簿
	 */
	@RequestMapping(value = "getMessageRsgBook.do", params = "f=*.Q0001")
	@ResponseBody
	public String getMessageRsgBook(@RequestBody Map<String, Object> parm){
		
		// Shows a registry record read-only. The table name comes from dis_template_info for
		// templateId, and the record is matched on every pk entry as bound parameters. The view
		// page is then opened with submit hidden, flow QC0201_003 and subsystem QC. Returns null
		// when the template has no table name.
		Map<String, Object> pkObject = (Map<String, Object>) parm.get("pkObject");
		String templateId = parm.get("templateId")+"";
		Map<String, Object> model = new HashMap<>();
		
		String tableName =JdbcSupportDAO.queryForString("select table_name  from dis_template_info where template_id='"+templateId.replace("'", "''")+"'");
		if(tableName!=null){
			String sql2 ="select * from "+tableName;
			String where2 = " where ";
			List<Object> whereArgs = new ArrayList<Object>();
			int i = 0;
			// Only the first condition has no AND, so keys ID and TYPE end the query with where
			// ID=? AND TYPE=?, and values are bound as strings in entry order.
			for (Map.Entry<String, Object> entry : pkObject.entrySet()) {
				if(i==0)
					where2 += checkIdentifier(entry.getKey())+"=?";
				else
					where2 += " AND "+checkIdentifier(entry.getKey())+"=?";
				whereArgs.add(String.valueOf(entry.getValue()));
				i++;
			}
			List<Map<String, Object>> baseInfos = JdbcSupportDAO.getJdbcTemplate().queryForList(sql2+where2, whereArgs.toArray());
			for (Map<String, Object> map : baseInfos) {
				pkObject.put("DIS_DATA_DATE", map.get("DIS_DATA_DATE"));
				pkObject.put("DIS_BANK_ID", map.get("DIS_BANK_ID"));
				model.put("flowId", "QC0201_003");
				model.put("ssId", "QC");
				model.put("stepId", map.get("DIS_CURR_STEP"));
				model.put("fromStepId",  map.get("DIS_CURR_STEP"));
				model.put("bankId", map.get("DIS_BANK_ID"));
				model.put("dataDate", map.get("DIS_DATA_DATE"));
			}
			model.put("pkObject", pkObject);
			model.put("templateId", templateId);
			model.put("hideSubmit","Y");
			return this.getSingleViewPage(model);
		}
		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value="getDetailPanelByKHFX.do", params="f=*.K02")
	@ResponseBody
	public String getDetailPanelByKHFX(@RequestParam Map<String, String> params) {
		// Builds the forwarding map for a record found by uuId in the requested table, with flow,
		// subsystem and step taken from the request. The pk entries and those ids are set only
		// when a row is found. look opens the view page, and anything else opens the update page.
		Map<String, Object> model = new HashMap<>();
		Map<String, Object> pkObject = new LinkedHashMap<>();
		String operaType = params.get("operaType");
		String tableName = params.get("tableName");
		String ssId = params.get("ssId");
		String flowId = params.get("flowId");
		String stepId = params.get("stepId");
		String uuID = params.get("uuId");
		model.put("queryFlag", params.get("queryFlag"));
		model.put("templateId", params.get("templateId"));
		try {
			String sql = "select * from " + checkIdentifier(tableName) + " where UU_ID=?";
			List<Map<String, Object>> baseInfos = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, uuID);
			for (Map<String, Object> map : baseInfos) {
				pkObject.put("UU_ID", uuID);
				pkObject.put("DIS_DATA_DATE", map.get("DIS_DATA_DATE"));
				pkObject.put("DIS_BANK_ID", map.get("DIS_BANK_ID"));
				model.put("flowId", flowId);
				model.put("ssId", ssId);
				model.put("stepId", stepId);
				model.put("fromStepId", stepId);
				model.put("bankId", map.get("DIS_BANK_ID"));
				model.put("dataDate", map.get("DIS_DATA_DATE"));
			}
			model.put("pkObject", pkObject);
		} catch (Exception e) {
			logger.error("获取参数信息失败", e);
		}
		if ("look".equals(operaType)) {
			return this.getSingleViewPage(model);
		}
		return this.getSingleSoloUpdatePage(model);
	}
}
