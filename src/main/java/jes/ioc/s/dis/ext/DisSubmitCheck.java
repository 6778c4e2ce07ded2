/*
 * Pre-submit check that allows submit only when verification has passed. A template whose V0 is Y
 * skips the check. When pkObjs lists rows, each row's DIS_VERIFY_STATUS is read by business key
 * and must be PASS. Otherwise every task status row for the report, date, institution and flow
 * must be PASS.
 */
package jes.ioc.s.dis.ext;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.vine.IActionCheck;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**********************************************************************
 * @articleName 提交检验前置触发
 * **********************************************************************
 */
@Service
public class DisSubmitCheck  implements IActionCheck {

	@Autowired
	DisCommonService disCommonService;
	
	/* (non-Javadoc)
	 * @see jes.pub.vine.IActionCheck#check(jes.vine.context.ActionContext)
	 */
	@Override
	public boolean check(ActionContext context) {
		
		String reportId = (String) context.get("reportId");
		String instId = (String) context.get("instId");
		String dataDate = (String) context.get("dataDate");
		String flowId = (String) context.get("flowId");
		DisTemplateInfo info = disCommonService.getTemplate(reportId);
		
		// Y here returns true before any query runs.
		if(StringUtil.isY(info.getV0())){
			return true;
		}
		
		// Listed rows are checked one at a time, and the first non-PASS status stops the loop with
		// false.
		if(!CollectionUtils.isEmpty((List<?>)context.get("pkObjs"))){
			List<Map<String,Object>> pkObjs = (List<Map<String,Object>>)context.get("pkObjs");
			StringBuilder sql = new StringBuilder();
			// "where 1=1" lets each key condition start with "and".
			sql.append("select DIS_VERIFY_STATUS from ").append(info.getBussinessTName()).append(" where 1=1");
			List<DisTemplateColumn> businessPrimaryKeys = info.getBussinessKey();
			for(DisTemplateColumn column :businessPrimaryKeys){
				sql.append(" and ").append(column.getColumnId()).append("=?");
			}
			
			for(Map<String,Object> cond : pkObjs){
				// Arguments follow the template's key column order, matching the conditions added
				// above.
				Object[] args = new Object[businessPrimaryKeys.size()];
				for(int i=0;i<businessPrimaryKeys.size();i++){
					args[i] = cond.get(businessPrimaryKeys.get(i).getColumnId());
				}
				// Spring's queryForObject expects exactly one row, so a key matching none or
				// several throws rather than returning false.
				String verifyStatus = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql.toString(), String.class, args);
				// A blank status also counts as not passed, as does any value other than PASS.
				if(!StringUtil.isBlank(verifyStatus) && "PASS".equals(verifyStatus)){
					;
				}else{
					return false;
				}
			}
		}else{
			// With no listed rows, the check is one count of task status rows whose status is not
			// PASS or is null.
			String sql = "select count(1) from dis_task_inst_status where REPORT_ID=? and DATA_DATE=? and INST_ID=? and FLOW_ID=? and (VERIFY_STATUS<>'PASS' or VERIFY_STATUS IS NULL)";
			int cnt = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class,new Object[]{reportId, dataDate, instId, flowId});
			// Even one such row blocks the submit.
			if(0 < cnt){
				return false;
			}
		}
		
		return true;
	}
	
}
