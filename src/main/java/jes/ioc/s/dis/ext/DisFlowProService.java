/*
 * Service behind the flow pages. It lists and counts tasks through DisFlowProMapper, inserts a
 * user row after checking its business key, and deletes rows with optional plugin calls. It also
 * builds per-step counts. Inserts and deletes run in a transaction and finish by refreshing step
 * statistics through DisCommonService, so the counts stay in step with the data. getStepTotal
 * orders its rows by the flow definition from FlowService.
 */
package jes.ioc.s.dis.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.ioc.dao.dis.ext.DisFlowProMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.vine.FlowService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PluginCaller;
import jes.subsystem.s.PluginService;
import jes.utils.StringUtil;
import jes.vine.entity.Step;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**********************************************************************
 * @articleName 流程控制业务逻辑层
 * **********************************************************************
 */
@Service
public class DisFlowProService {
		
	@Autowired
	private DisFlowProMapper disFlowProMapper;
	
	@Autowired
	private DisCommonService disCommonService;
	
	@Autowired
	private PluginService pluginService;
	
	@Autowired
	private FlowService flowService;
	
	/***
	 *<p>Title: getBriefTaskList</p>
	 * <p>Description:获得简化流程模板 </p>
	 */
	public List<Map<String,String>> getBriefTaskList(String ssId, String flowId, String stepId, String userId){
		// Passes straight to the mapper with no checks of its own.
		return disFlowProMapper.selectBriefTaskList(ssId, flowId, stepId, userId);
	}
	
	/***
	 *<p>Title: getFlowTaskList</p>
	 * <p>Description:根据参数分页查询任务信息 </p>
	 *@param offset
	 *@param limit
	 *@param params
	 *@return
	 */
	public List<Map<String,String>> getFlowTaskList(int offset, int limit, Map<String,String> params){
		// MyBatis RowBounds skips offset rows and returns at most limit; offset 20 with limit 10
		// yields rows 21 to 30.
		RowBounds rangeBounds = new RowBounds(offset,limit);
		return disFlowProMapper.selectFlowTaskList(rangeBounds,params);
	}
	/**
	 * 计算任务总数
	 * @param params
	 * @return
	 */
	public long getFlowTaskCount(Map<String,String> params) {
		// Takes the same params map as getFlowTaskList, so a page and its total can be asked for
		// with one filter.
		return disFlowProMapper.selectFlowTaskCount(params);
	}
	/**
	 * 插入缓存数据(加入业务主键重复验证)
	 * @param templateId
	 * @param instId
	 * @param dataDate
	 * @param flowId
	 * @param stepId
	 * @param model
	 * @return 操作行数，若返回-1，表示已经存在，无需插入
	 */
	@Transactional(rollbackFor = { Exception.class })
	public int insertRecord(String templateId, String instId, String dataDate, String flowId, String stepId, Map<String, Object> model){
		DisTemplateInfo info = disCommonService.getTemplate(templateId);
		//取得目标表名
		String bussinessTName = info.getBussinessTName();
		//取得隐藏参数业务主键值
		List<String> pk = info.getBusinessKeys();
		// The lookup uses every business key from the model plus date and institution; a key
		// absent from model is put as null.
		Map<String, Object> where = new HashMap<String, Object>();
		for(String key : pk){
			where.put(key, model.get(key));
		}

		where.put("DIS_DATA_DATE", dataDate);
		where.put("DIS_BANK_ID", instId);
		List<DisTemplateColumn> disTemplateColumn = info.getDisTemplateColumn();

		Map<String, Object> existingRecord = disCommonService.getTmplateRecord(bussinessTName, disTemplateColumn, where);
		/**
		 * 业务主键重复，则不允许插入数据
		 */
		if(!StringUtil.isEmpty(existingRecord)){
			// -1 means a row with these keys already exists; nothing is written and statistics are
			// left alone.
			return -1;
		}
		// Written into the caller's map, so the caller sees these system values after the call.
		model.put("DIS_OPERATE_FLAG", "A");
		model.put("DIS_DATA_FROM", "USER");
		model.put("DIS_EDIT_LOCK", "N");
		model.put("DIS_STEP_ID", stepId);
		
		// A copy, so adding DIS_STEP_ID leaves the template's own column list unchanged while
		// insertDataWrite still receives the step column.
		List<DisTemplateColumn> tmpcolumn = new ArrayList<DisTemplateColumn>(disTemplateColumn);
		DisTemplateColumn stepIdColumn = new DisTemplateColumn();
		stepIdColumn.setColumnId("DIS_STEP_ID");
		tmpcolumn.add(stepIdColumn);
		int result = disCommonService.insertDataWrite(bussinessTName, model, tmpcolumn);
		
		// Runs after every insert that passed the key check, inside the same transaction.
		disCommonService.updateStepStatistics(templateId, instId, dataDate, flowId);
		
		return result;
		
	}
	
	
	/**
	 * 功能 : 删除业务数据
	 * @param data
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param flowId
	 * @param stepId
	 * @return
	 */
	@Transactional(rollbackFor = { Exception.class })
	public String deleteRecord(List<Map<String, String>> data, final String templateId, final String bankId, final String dataDate, String flowId, String stepId){
		DisTemplateInfo info = disCommonService.getTemplate(templateId);
		String bussinessTName = info.getBussinessTName();
		
		// Counts only deleted rows whose source is USER; ETL rows never raise it.
		int changeTaskStatus = 0;
		for(final Map<String, String> pkObj : data){
			/**
			 *该模板不允许删除自动采集数据
			 */
			if(!"Y".equals(info.getDeleteable()) && "ETL".equals(pkObj.get("DIS_DATA_FROM"))){
				// The message is returned rather than thrown, so marking rollback here is what
				// undoes earlier deletes; with rows [USER, ETL] on a non-deletable template, the
				// first delete is undone.
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();// 回滚本次已删的行
				return "该模板不允许删除自动抽取数据！";				
			}
			// Only a result of exactly 1 counts as deleted; 0 or several rows skip the counter and
			// plugins.
			int r = disCommonService.deleteBusinessData(bussinessTName, pkObj);
			
			if (r == 1) {
				
				String dataFrom = pkObj.get("DIS_DATA_FROM");
				/**
				 * 手工数据删除之后，需要修改任务状态统计
				 */
				if ("USER".equals(dataFrom)) {
					changeTaskStatus++;
				}
				
				/**
				 * 仅在开启编辑数据插件标识时触发插件
				 */
				String flag = JesConfig.getConfigValue(info.getSsId()+".UPDATE_DATA_PLUGIN_FLAG", "N");
				// The key is the template's ssId plus .UPDATE_DATA_PLUGIN_FLAG, defaulting to N;
				// when it is set, pluginService.forEach gets a caller for each deleted row.
				if(StringUtil.isY(flag)){
					// Read once per row, before the plugin call, and made final so the anonymous
					// class can use it.
					final String userId = LoginManager.getUserId();
					pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
						
						@Override
						public void call(DisUpdateDataPlugin t) {
							t.deleteDataTrigger(templateId, bankId, dataDate, userId, pkObj);
						}
					});
				}
			}
		}
		
		// Deleting only ETL rows leaves the statistics untouched.
		if (0 < changeTaskStatus) {
			disCommonService.updateStepStatistics(templateId, bankId, dataDate , flowId);
		}
		
		return "删除业务数据成功！";
	}
	
	/**
	 * 获取步骤流下的数量
	 * 
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param flowId
	 * @return
	 */
	public List<Map<String, Object>> getStepTotal(String templateId, String bankId, String dataDate, String flowId) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rows = disFlowProMapper.selectStepTotal(templateId, bankId, dataDate, flowId);

		// The flow must exist for flowId, since its step map gives both names and order.
		LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
		Map<Object, Map<String, Object>> rowByKey = new HashMap<Object, Map<String, Object>>();
		for(Map<String, Object> row : rows) {
			Object k = row.get("STEP_KEY");
			// The label is the step name when the flow defines STEP_KEY; otherwise it is the raw
			// key.
			Step step = steps.get(k);
			if(null != step){
				row.put("TEXT", step.getStepName());
			}else{
				row.put("TEXT", k);
			}
			row.put("KEY", k);
			// A repeated STEP_KEY keeps only the last row.
			rowByKey.put(k, row);
		}
		
		// The output follows the flow's step order. Rows whose key is not a flow step are dropped,
		// and steps with no row are left out: steps [S1,S2,S3] with rows for S3, S1 and X give
		// [S1,S3].
		Set<String> keys = steps.keySet();
		for(String k : keys){
			if(rowByKey.containsKey(k)){
				result.add(rowByKey.get(k));
			}
		}
		
		return result;
	}

	
}
