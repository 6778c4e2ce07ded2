/*
 * Serves the single-table template configuration screens. It renders the page script with the main
 * task's flows and frequencies, and builds menu-registration INSERT text for a flow's steps. It
 * saves per-template flow settings and pages business-table rows behind a where clause built from
 * template settings and request values. It also runs workflow actions over selected rows. getSql
 * produces the menu statements as text for the page, and GeneralMenuInfo accepts back only that
 * exact shape, which MENU_SQL splits into nine bound values. Row actions pass page key conditions
 * through PK_ITEM and bindPkParams into placeholders before locking, processing and unlocking.
 */
package jes.ioc.web.c.dis.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.dao.dis.ext.DisExtSingleConfigMapper;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ext.DisExtSingleConfig;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.dis.DisTemplateInfoService;
import jes.ioc.s.dis.ext.DisExtSingleConfigService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.DefineService;
import jes.ioc.s.vine.FlowService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.FrequenceModel;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Flow;
import jes.vine.entity.Step;
import jes.vine.entity.TaskDefine;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 单表模板配置控制层
 */
@Controller
public class DisTigerConfigController {

    private static final Logger logger = Logger.getLogger(DisTigerConfigController.class);

    /** 菜单表的列，即 getSql 生成的注册语句的列 */
    private static final String MENU_COLUMNS = "MENU_ID, MENU_NAME, PARENT_ID, DISPLAY, MENU_URL, SYS_ADMIN_ONLY, SS_ADMIN_ONLY, SHOW_TYPE, SS_ID";

    /** getSql 生成的注册语句：9 个单引号括起的值（值中 '' 为一个引号） */
    private static final Pattern MENU_SQL = Pattern.compile("\\s*INSERT\\s+INTO\\s+jes_MENU_INFO\\s*\\(\\s*"
            + MENU_COLUMNS.replace(", ", "\\s*,\\s*") + "\\s*\\)\\s*VALUES\\s*\\("
            + String.join(",", Collections.nCopies(9, "\\s*'((?:[^']|'')*)'\\s*")) + "\\)\\s*", Pattern.CASE_INSENSITIVE);

    /** 主键条件的一项：列 = '值'（值中可有 ${列}），以 and 连接 */
    private static final Pattern PK_ITEM = Pattern.compile("\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*(?:and\\b|$)", Pattern.CASE_INSENSITIVE);

    @Autowired
    private DisExtSingleConfigService disExtSingleConfigService;

    @Autowired
    private CommonMapper commonMapper;

    @Autowired
    private DictionaryService dictionaryService;

    @Autowired
    private DefineService defineService;

    @Autowired
    private FlowService flowService;

    @Autowired
    private DisTemplateInfoService disTemplateInfoService;

    @Autowired
    private DisCommonService commonService;

    @Autowired
    private DisExtSingleConfigMapper disExtSingleConfigMapper;
    @Autowired
    DisDataWriteSubService disDataWriteSubService;
    @Autowired
    DisDataWriteAndSubMapper disDataWriteAndSubMapper;
    @Autowired
    ActionService actionService;
    
    @Autowired
	private InstTreeService instTreeService;

    
    
    /**
     * 初始化窗口
     * @param ssId 体系ID
     */
    @RequestMapping(value = "tigerConfig.do", params = "f=*.DIS0401")
    public String gotoPage(ModelMap model,@RequestParam("ssId")String ssId){
        Map<String, Object> params=new HashMap<String, Object>();
        // The main task definition's flows field is a comma-separated list of flow ids; each id is
        // looked up and ids with no flow are skipped, so the page only lists flows that resolve.
        TaskDefine defineData=this.defineService.getMainDefineBySsId(ssId);
        List<Map<String, Object>> flows=new ArrayList<Map<String,Object>>();
        if(null!=defineData && !StringUtil.isEmpty(defineData.getFlows())){
            String[] flowArr=defineData.getFlows().split(",");
            for(String flowId : flowArr){
                Map<String, Object> flowMap=new HashMap<String, Object>();
                Flow flow = this.flowService.getFlow(flowId);
                if(null == flow){
                    continue;
                }
                flowMap.put("flowId", flowId);
                flowMap.put("flowName", flow.getFlowName());
                flows.add(flowMap);
            }
        }
        params.put("flows", flows);
        params.put("ssId", ssId);
        params.put("freqs",FrequenceModel.getFreqs(ssId));
        params.put("freqsMap",FrequenceModel.getFreqsMap(ssId));
        
        // The merged script text is handed to the view under jsContent, and the view name nojsp4js
        // is returned.
        String compiledJs = TextTemplateUtil.mergingByClassPath(
                "/vm/dis/ext/tigerConfig.js", params);
        model.put("jsContent", compiledJs);        
        return "nojsp4js";
    }
    
    /**
     * 根据流程编号生成菜单注册sql
     */
    @ResponseBody
    @RequestMapping(value = "getFlowByFlowId.ajax", params = "f=*.DIS0401")
    public String getFlowByFlowId(@RequestParam("singleFlowId")String singleFlowId,
            @RequestParam("ssId") String sysCode,
            @RequestParam("templateName")String templateName,
            @RequestParam("templateId")String templateId){
        //判空
        if(StringUtil.isEmpty(singleFlowId)){
            // An empty flow id yields a null body, so no menu text is produced.
            return null;
        }
        
        // Example: ssId AB, templateId T1, flow F1 give menu id M999_AB_T1_F1, which is both the
        // top-level row's id and the parent of every step row.
        String menuId = "M999_"+sysCode+"_"+templateId+"_"+singleFlowId;
        StringBuffer result = new StringBuffer();
        // The top-level row comes first, followed by one row per flow step, all concatenated into
        // a single text.
        result.append(getSql(templateName, sysCode, menuId));
        result.append(getMenuInfo(templateId, singleFlowId, sysCode, singleFlowId, menuId));
        
        return result.toString();
    }
    
    /**
     * easyui-普通模板操作下保存流程
     */
    @ResponseBody
    @RequestMapping(value = "saveFlowToTemplate.ajax", params = "f=*.DIS0401")
    public EasyResult4FormSubmit saveFlowToTemplate(DisExtSingleConfig disExtSingleConfig){
        int result = 0;
        // Whether a row already exists for the template id decides between insert and update.
        DisExtSingleConfig testNull = this.disExtSingleConfigMapper.selectByPrimaryKey(disExtSingleConfig.getTemplateId());
        if(null == testNull){
            //新增
            result = this.disExtSingleConfigService.save(disExtSingleConfig);
        }else{
            //更新
            result = this.disExtSingleConfigService.update(disExtSingleConfig);
        }
        
        return result > 0 ? new EasyResult4FormSubmit(true, "保存成功")
                          : new EasyResult4FormSubmit(false, "保存失败"); 
    }
    
    /**
     * 通用菜单注册Controller
     */
    @ResponseBody
    @RequestMapping(value = "generalMenuInfo.ajax", params = "f=*.DIS0401")
    public String GeneralMenuInfo(@RequestParam("value")String value){
        // Each statement from getSql ends with ");" so splitting on ';' yields one piece per
        // statement, and split drops the trailing empty piece. A ';' inside a quoted value breaks
        // a statement apart, and that piece then fails to parse.
        String[] sqlArr = value.split(";");
        for(String sql:sqlArr){
            try {
                // 执行sql插入菜单：只接受 getSql 生成的注册语句，其值作参数
                JdbcSupportDAO.getJdbcTemplate().update("INSERT INTO jes_MENU_INFO (" + MENU_COLUMNS
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", menuValues(sql));
            } catch (DataAccessException e) {
                // menuValues throws InvalidDataAccessApiUsageException, a DataAccessException, so
                // a text that is not a menu statement also lands here. Statements before it have
                // already been run.
                logger.error("GeneralMenuInfo(String)", e);
                return "error";
            }
        }
        return "success";
    }
    
    /**
     * 抓取单表数据
     */
    @RequestMapping(value = "singleSelectSoloColumnData.ajax", params = "f=*.DIS0401")
    @ResponseBody
    public HashMap<String, Object> selectSoloColumnData(
            @RequestParam("templateId")String templateId,
            @RequestParam("ssId")String sysCode,
            @RequestParam("start") int start, 
            @RequestParam("limit") int limit,
            @RequestParam Map<String, String> params){
        // For GRZH the service does the whole query, and its resultSize and resultData are copied
        // to the keys the page reads.
        if("GRZH".equals(sysCode)){
            HashMap<String, Object> result = this.disExtSingleConfigService.selectSoloColumnData(templateId,sysCode,start,limit,params);
            result.put("commonColumnListC", result.get("resultSize"));
            result.put("commonColumnList", result.get("resultData"));
            return result;
        }
        //获取模板信息
        DisTemplateInfo template = this.disExtSingleConfigService.getTemplate(templateId);
        String template_v1 = template.getV1();
        
        // A search value becomes a like filter keyed f.t.<colId>:like in the mapper parameters.
        if(!StringUtil.isEmpty(params.get("colValue"))){
            params.put("f.t."+params.get("colId")+":like", params.get("colValue"));
        }
        
        // (1=1) is the neutral start, so every later clause can begin with AND.
        String whereSql = " (1=1) ";
        //如果是基准日期的表直接进行过滤日期 基准日2099-12-31 不处理。
        if(StringUtil.isNotEmpty(params.get("dataDate"))&&!"2099-12-31".equals(params.get("dataDate"))
                && !"inst_auth".equals(template.getV7())){
            // This replaces the (1=1) base. The 2099-12-31 base date and inst_auth templates skip
            // the date filter.
            whereSql = " DIS_DATA_DATE ='"+params.get("dataDate").replace("'", "''")+"' ";
        }
        // Only when bufferFlag is not Y is the filtered subquery placed in params as tableName.
        // whereSql is still passed to the custom-SQL service further down.
        if(!"Y".equals(template.getBufferFlag())){//外清表真实数据表
            //过滤stepId信息
            String stepId = params.get("stepId");
            if(StringUtil.isNotEmpty(stepId)){
                // Non-fill steps always filter by current step, while fill filters only when v1 is
                // "1". Example: stepId audit adds " AND DIS_CURR_STEP='audit' ".
                if(!"fill".equals(stepId) || (StringUtil.isNotEmpty(template_v1) && "1".equals(template_v1))){
                    whereSql += " AND DIS_CURR_STEP='"+stepId.replace("'", "''")+"' ";
                }
                // 设置RCPMIS灵活控制审核不能审核自己报送的功能
                if("audit".equals(stepId) && "RCPMIS".equals(sysCode)
                    && "Y".equalsIgnoreCase(JesConfig.getConfigValue(sysCode + ".AUDIT_OTHERS_RPT", ""))) {
                    // When the AUDIT_OTHERS_RPT setting is Y, RCPMIS auditors do not see rows they
                    // last modified themselves.
                    String userId = LoginManager.getLogin().getUserId();
                    whereSql += " AND DIS_MODIFY_USER <> '"+userId+"' ";
                }
            }
            //设置过滤机构相关条件
            String filter = template.getTargetFilter();
            if(StringUtil.isNotBlank(filter)){
                Map<String, Object> filterData = new HashMap<String, Object>();
                // The template's target filter text is filled from a map holding BANK_ID set to
                // the user's institution, then appended with "and".
                filterData.put("BANK_ID", LoginManager.getLogin().getInstId());
                whereSql += " and "+StringUtil.makeTruthString(filter, filterData);
            }
            //设置机构过滤条件
            if("inst_auth".equals(template.getV7())){
                if("QC".equalsIgnoreCase(sysCode)){
                    // QC uses the fixed SS_ID QC0201 instead of the system code when looking up
                    // the user's authorised institutions.
                    whereSql += "AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='QC0201' and USER_ID = '"+LoginManager.getUserId()+"')";
                }else{
                    whereSql += "AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='"+sysCode.replace("'", "''")+"' and USER_ID = '"+LoginManager.getUserId()+"')";
                }
            }
            if(StringUtil.isNotBlank(template.getV8())){
                // v8 is appended as raw text, so it must carry its own leading connector.
                whereSql += template.getV8();
            }
            StringBuilder sb = new StringBuilder();
            // Produces "(select * from <table> where <whereSql> )", which the mapper uses as a
            // table source.
            sb.append(" (select * from ").append(template.getBussinessTName()).append("");
            sb.append(" where  ").append(whereSql).append(" )");
            params.put("tableName", sb.toString());
        }
        Object dataList = null;
        if(StringUtil.isBlank(template.getSelecteSql())){
            // With no custom select SQL, the generic mapper pages through params using
            // RowBounds(start, limit).
            dataList = this.commonMapper.getSoloDataPagging(new RowBounds(start, limit), params);
        }else{
            dataList = this.disExtSingleConfigService.getDataList(template, params, start, limit,whereSql);
        }
        HashMap<String, Object> resultMap = new HashMap<String, Object>(); 
        resultMap.put("commonColumnList", dataList);
        if("Y".equals(template.getBigData())){//是否是大表
            // Big tables skip counting and report the fixed total 999999.
            resultMap.put("commonColumnListC", "999999");
        }else if(StringUtil.isBlank(template.getSelecteSql())){
            resultMap.put("commonColumnListC", this.commonMapper.getDataParamCount(params));
        }else{
            resultMap.put("commonColumnListC", this.disExtSingleConfigService.getDataCount(template.getSelecteSql(),params,whereSql));
        }
        return resultMap;
    }
    
    /**
     * 加载普通模板数据
     */
    @RequestMapping(value = "getSingleTemplateList.ajax", params = "f=*.DIS0401")
    @ResponseBody
    public HashMap<String, Object> getSingleTemplateList(
            @RequestParam("start") int start, 
            @RequestParam("limit") int limit,
            @RequestParam HashMap<String, String> params){
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // The login's institution and department overwrite any same-named request values, so the
        // list and count are always scoped to the user.
        params.put("bankId", LoginManager.getLogin().getInstId());
        params.put("deptId", LoginManager.getLogin().getUser().getDepartId());
        List<?> tmpList = this.disExtSingleConfigMapper.getSingleTemplateList(new RowBounds(start, limit),params);
        // The count runs on the same params as the page, so the total matches the filtered list.
        int templateCount = this.disExtSingleConfigMapper.templateListCount(params);
        resultMap.put("tempList", tmpList);
        resultMap.put("templateCount", templateCount);
        return resultMap;
    }
    
    
    /**
     * 单表 -- 审核岗通过、退回、汇总
     */
    @RequestMapping(value = "singleProcessSwitch.ajax", params = "f=*.DIS0401")
    @ResponseBody
    public String singleProcessSwitch(
                    @RequestBody List<ActionContext> contexts){
        try {
            String result = null;
            //统计前置触发器数量，有前置触发器时才对数据加锁
            int beforeTriCount = 0;
            if(contexts!=null&&contexts.size()>0){
                ActionContext context0 = contexts.get(0);
                Object actionId = context0.get("actionId");
                if(!StringUtil.isEmpty(actionId)){
                    String checkSql="select count(*) from vine_action_trigger where BEFORE_AFTER='B' and FLOW_ID=? and ACTION_ID=?";
                    beforeTriCount = JdbcSupportDAO.getJdbcTemplate().queryForObject(checkSql, Integer.class, context0.get("flowId"),actionId);
                }
            }
            for (ActionContext context : contexts) {
                
                // 主键条件的值作参数（pkArgs），表取自模板
                List<Object> pkArgs = new ArrayList<Object>();
                // A missing or malformed key condition throws IllegalArgumentException, which the
                // outer catch turns into "操作失败".
                String pkParams = bindPkParams((String)context.get("pkParams"), context, pkArgs);
                // The table name is always taken from the template, replacing any tableName sent
                // by the page.
                context.put("tableName", this.commonService.getTemplate((String)context.get("templateId")).getBussinessTName());
                // 把数据锁住
                String lockDataSql = "update " + context.get("tableName") + " set DIS_EDIT_LOCK='Y' where (DIS_EDIT_LOCK<>'Y' or DIS_EDIT_LOCK is null) and "+pkParams;
                // Locking happens only when before-triggers exist. An update count of 0 means the
                // row is already locked or missing, so that context is skipped, a skip message is
                // kept and the loop goes on.
                if(beforeTriCount>0&&this.synchronizedUpdate(lockDataSql, pkArgs.toArray())==0){
                    result = "存在被锁的数据，系统自动跳过！";
                }else{
                    // The processed context carries the placeholder condition plus its ordered
                    // argument list, replacing the page's original condition text.
                    context.put("pkParams", pkParams);
                    context.put("pkArgs", pkArgs);
                    context.put("DIS_USER", LoginManager.getLogin().getUserId());
                    context.put("DIS_OPERATE_DATE", DateUtil.getNowTime());
                    ResultMsg resultMsg = null;
                    try {
                         resultMsg = this.actionService.processSwitch(context);
                    } catch (Exception e) {
                        logger.error("操作失败", e);
                        return "操作失败";
                    }finally{
                        //解锁锁住的数据
                        if(beforeTriCount>0){
                            // The finally block unlocks after processSwitch even when it throws,
                            // before the error return leaves the method.
                            String unlockDataSql = "update " + context.get("tableName") + " set DIS_EDIT_LOCK='N' where DIS_EDIT_LOCK='Y' and "+pkParams;
                            JdbcSupportDAO.getJdbcTemplate().update(unlockDataSql, pkArgs.toArray());
                        }
                    }
                    //处理结果不成功时直接返回消息
                    if(!resultMsg.isSuccess()){
                        // A failed result stops the batch, so later contexts are not processed.
                        return (String) resultMsg.getMessage();
                    }
                }
                
            }
            
            // result is set only by a skipped lock. Example: with three contexts and the second
            // already locked, the first and third run and the skip message is returned.
            return StringUtil.isEmpty(result) ? "操作成功" : result;
        } catch (Exception e) {
            logger.error("操作失败", e);
            return "操作失败";
        }
    }
    
    /**
     * Synchronized on the controller instance, so lock updates made through this controller run
     * one at a time.
     */
    private synchronized int synchronizedUpdate(String sql, Object... args){
        return JdbcSupportDAO.getJdbcTemplate().update(sql, args);
    }

    /**
     * 把页面的主键条件（列 = '值' and ...，值中的 ${列} 取自 context）转为 列=? and ...，值依次放入 pkArgs
     */
    private static String bindPkParams(String pkParams, Map<String, Object> context, List<Object> pkArgs) {
        StringBuilder where = new StringBuilder();
        Matcher m = PK_ITEM.matcher(pkParams);
        int end = 0;
        // region plus lookingAt makes each item start right where the previous one ended, and
        // PK_ITEM requires each item to end with "and" or the end of the text.
        while (end < pkParams.length() && m.region(end, pkParams.length()).lookingAt()) {
            where.append(" and ").append(m.group(1)).append("=?");
            // '' is turned back into a quote before ${...} values are filled from the context.
            // Example: "ID = '${ID}' and TYPE = 'A'" gives "ID=? and TYPE=?" with the context's ID
            // value and "A".
            pkArgs.add(StringUtil.makeTruthString(m.group(2).replace("''", "'"), context));
            end = m.end();
        }
        // Leftover unmatched text, or no items at all as with an empty string, rejects the whole
        // condition.
        if (end < pkParams.length() || where.length() == 0) {
            throw new IllegalArgumentException("主键条件不正确：" + pkParams);
        }
        // substring(5) drops the leading " and " that the first item added.
        return where.substring(5);
    }

    /**
     * getSql 生成的菜单注册语句中的 9 个值；不是这一语句时抛出异常
     */
    private static Object[] menuValues(String sql) {
        Matcher m = MENU_SQL.matcher(sql);
        // matches() requires the whole text, not just a prefix, to be one menu statement.
        if (!m.matches()) {
            throw new InvalidDataAccessApiUsageException("不是菜单注册语句：" + sql);
        }
        Object[] values = new Object[m.groupCount()];
        for (int i = 0; i < values.length; i++) {
            // Each group is one of the nine quoted values with '' turned back into a quote.
            // Example: 'a''b' becomes a'b.
            values[i] = m.group(i + 1).replace("''", "'");
        }
        return values;
    }
   
    /**
     * 查看回执信息
     */
    @ResponseBody
    @RequestMapping(value = "watchBackMessages.ajax", params = "f=*.DIS0401")
    public EasyResult4FormSubmit watchBackMessages(@RequestParam("transSerialNumber")String transSerialNumber){
        String sql = "SELECT RESULT_DESC FROM qc_report_result WHERE TRANS_SERIAL_NUMBER=?";
        // queryForList returns an empty list instead of throwing when no row matches; only the
        // first row's text is used.
        List<String> results = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, transSerialNumber);
        String  result = results.isEmpty() ? null : results.get(0);
        // A missing or empty description is reported as a failure with a retry message.
        if(StringUtil.isEmpty(result)){      
            return new EasyResult4FormSubmit(false, "没有查到回执信息，请稍后再试！");
        }else{
            return new EasyResult4FormSubmit(true, result);
        }       
    }
    
    /**
     * 按脚本ID执行存储的查询脚本
     */
    @ResponseBody
    @RequestMapping(value = "watchFeatureCodeStore.ajax", params = "f=*.DIS0401")
    public List<Map<String, Object>> watchFeatureCodeStore(@RequestParam("sqlId")String sqlId){
        List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
        if(!StringUtil.isEmpty(sqlId)){
            String sql ="SELECT SCRIPT_CONTENT FROM jes_SCRIPT WHERE  RES_ID= ? ";
            // queryForMap throws unless exactly one script row matches. The stored text is then
            // run as a query, and its rows are returned as column maps.
            String  sqlStore = JdbcSupportDAO.getJdbcTemplate().queryForMap(sql, sqlId).get("SCRIPT_CONTENT").toString();
            result = JdbcSupportDAO.getJdbcTemplate().queryForList(sqlStore);
        }     
        return result;
    }
    
    /**
     * 生成顶级菜单注册sql，父菜单为空
     */
    private String getSql(String templateName,String sysCode, String menuId){
        // An empty key and index 0 select the top-level form, whose parent column is left empty.
        return getSql("",templateName, sysCode, menuId,"",0);
    }
    
    /***
     * 获取Menu表注册sql
     */
    private String getSql(String key,String templateName,String sysCode, String menuId ,String menuUrl,int index){
        // For a step key the id becomes menuId_M000<index>_<key> with menuId as parent. Example:
        // M999_AB_T1_F1, key audit, index 2 give M999_AB_T1_F1_M0002_audit. From index 10 the id
        // reads M00010.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO jes_MENU_INFO (MENU_ID, MENU_NAME, PARENT_ID, DISPLAY, MENU_URL, SYS_ADMIN_ONLY, SS_ADMIN_ONLY, SHOW_TYPE, SS_ID) VALUES ('");
        sql.append(menuId);
        if(StringUtil.isEmpty(key)){
            // menuId is cleared only after it has been written as the row id, so the parent column
            // of a top-level row is ''.
            menuId="";
        }else{
            sql.append("_M000"+index+"_"+key);
        }
        sql.append("','"+templateName+"',");
        sql.append("'"+menuId+"',");//父ID
        sql.append("'Y',"); //是否显示菜单
        sql.append("'"+menuUrl+"',"); 
        sql.append("'N', 'N', 'normal',"); 
        // Each statement ends with ");", which the split in GeneralMenuInfo relies on.
        sql.append("'"+sysCode+"');");
        return sql.toString();
    }
    
    /**
     * 获取menu菜单的sql
     */
    private String getMenuInfo(String templateId,String singleFlowId,String sysCode,String allowFlows,String parentId){
        
        // allowFlows is used as the flow id; the caller passes singleFlowId for it. An unknown
        // flow adds no step rows.
        Flow flow = this.flowService.getFlow(allowFlows);
        if(null == flow){
            return "";
        }
        
        LinkedHashMap<String, Step> steps = flow.getSteps();
        StringBuffer sql = new StringBuffer();
        //循环各步骤生成菜单sql
        int i =1;
        // start and end are removed so that only working steps become menus.
        steps.remove("start");
        steps.remove("end");
        // LinkedHashMap keeps the flow's step order, and i numbers the step menus from 1 in that
        // order.
        for (Map.Entry<String, Step> entry:steps.entrySet()) {
            String url = "";
            String key = entry.getKey();
            String actionUrl="";
            // The fill step opens the fill page and every other step opens the audit page.
            if("fill".equalsIgnoreCase(key)){//填报
                actionUrl="singleTableFill.do?f=*.DIS0402";
            }else{//审核
                actionUrl="singleTableAudit.do?f=*.DIS0403";
            }
            // Example: templateId T1, ssId AB, step audit give
            // singleTableAudit.do?f=*.DIS0403&templateId=T1&ssId=AB&fromStepId=fill&stepId=audit.
            url = actionUrl+"&templateId="+templateId+"&ssId="+sysCode+"&fromStepId=fill&stepId="+key;
            sql.append(getSql(key,entry.getValue().getStepName(), sysCode, parentId,url,i));
            i++;
        }
        return sql.toString();
    }

}
