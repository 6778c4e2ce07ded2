/*
 * Moves rows of a template's business table from stepId to nextStepId for one institution and
 * date. It can be limited by the template's target filter and by listed business keys. With no
 * listed keys, one UPDATE covers the whole step. Otherwise one batch entry is built per key map.
 * Step statistics are then refreshed in the same transaction, and the total count of changed rows
 * is returned.
 */
package jes.ioc.s.dis.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**********************************************************************
 * @articleName 跳转任务步骤
 * 处理前端出发调用更新步骤
 * **********************************************************************
 */
@Service
public class DisExtUpdateDataStepService implements IActionTrigger {

	@Autowired
	DisCommonService disCommonService;

	@Override
	@Transactional(rollbackFor = { Exception.class })
	public int trigger(ActionContext context) {

		String reportId = (String) context.get("reportId");
		String bankId = (String) context.get("instId");
		String dataDate = (String) context.get("dataDate");
		String flowId = (String) context.get("flowId");
		
		String stepId = (String) context.get("stepId");
		String nextStepId = (String) context.get("nextStepId");
		// Unchecked cast; null or empty means every matching row in the current step moves.
		List<Map<String, Object>> pkObjs = (List<Map<String, Object>>) context.get("pkObjs");

		DisTemplateInfo info = disCommonService.getTemplate(reportId);

		
		
		StringBuilder updateSql = new StringBuilder();
		// Fixed placeholder order is nextStepId, bankId, dataDate, stepId, and every argument
		// array below keeps it.
		updateSql.append("update ").append(info.getBussinessTName()).append(" set DIS_STEP_ID=? where DIS_BANK_ID=? and DIS_DATA_DATE=? and DIS_STEP_ID=?");
		String filter = info.getTargetFilter();
		// The filter goes through StringUtil.makeTruthString with BANK_ID mapped to the
		// institution id and is added as SQL text; it adds no bind parameters, so the argument
		// positions stay aligned.
		if (StringUtil.isNotBlank(filter)) {
			Map<String, String> paras = new HashMap<String, String>();
			paras.put("BANK_ID", bankId);
			updateSql.append(" and ").append(StringUtil.makeTruthString(filter, paras));
		}

		int updateCount = 0;
		if (CollectionUtils.isEmpty(pkObjs)) {

			updateCount = JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString(), new Object[] { nextStepId, bankId, dataDate, stepId });

		} else {
			List<Object[]> plist = new ArrayList<Object[]>();

			List<DisTemplateColumn> businessPrimaryKeys = info.getBussinessKey();

			// Key conditions are added after the filter, so their placeholders come after the four
			// fixed ones.
			for (DisTemplateColumn column : businessPrimaryKeys) {
				updateSql.append(" and ").append(column.getColumnId()).append("=?");
			}
			for (Map<String, Object> cond : pkObjs) {

				// With key columns K1 and K2, each entry is [next, bank, date, step, cond.K1,
				// cond.K2]; a key missing from a map binds null, and "=?" with null matches no
				// row.
				Object[] args = new Object[businessPrimaryKeys.size() + 4];
				args[0] = nextStepId;
				args[1] = bankId;
				args[2] = dataDate;
				args[3] = stepId;

				for (int i = 0; i < businessPrimaryKeys.size(); i++) {
					args[4 + i] = cond.get(businessPrimaryKeys.get(i).getColumnId());
				}
				plist.add(args);
			}
			// One count per batch entry, summed; three maps that each hit one row give 3.
			for (int count : JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateSql.toString(), plist)) {
				updateCount += count;
			}
		}

		/**
		 * 更新任务统计
		 */
		disCommonService.updateStepStatistics(reportId, bankId, dataDate , flowId);

		// The statistics above are refreshed even when no row moved.
		return updateCount;
	}
}
