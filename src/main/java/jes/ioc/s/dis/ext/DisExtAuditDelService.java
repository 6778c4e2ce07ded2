/*
 * Action trigger for audit results on one row. It reads the operate flag, a key condition, the
 * table name and the key arguments from the context. A row flagged D is deleted first. Then the
 * row's DIS_DATA_FROM is set to ETL, and the method returns 0 whatever happened.
 */
package jes.ioc.s.dis.ext;

import jes.ioc.s.vine.ActionService;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**********************************************************************
 * @articleName 审核删除标识触发后端动作
 * **********************************************************************
 */
@Service
public class DisExtAuditDelService implements IActionTrigger
{
	private static final Logger logger = Logger.getLogger(DisExtAuditDelService.class);
	
	@Override
	public int trigger(ActionContext context) {

		// Each of these context values must be present: a missing one throws a
		// NullPointerException before any SQL runs.
		String operateFlag  = context.get("DIS_OPERATE_FLAG").toString();
		String pkParams     = context.get("pkParams").toString();
		String tableName    = context.get("tableName").toString();
		// These values fill the placeholders in pkParams, which both statements below use as their
		// WHERE text.
		Object[] pkArgs     = ActionService.pkArgs(context).toArray();
		
		// The ETL update still runs after a delete, and for a deleted row it matches nothing.
		if ("D".equals(operateFlag)) {
			
			String delSql = String.format("DELETE FROM %s WHERE %s", tableName, pkParams);
			try {
				JdbcSupportDAO.getJdbcTemplate().update(delSql, pkArgs);
			} catch (DataAccessException  dae) {
				String msg = String.format("trigger(ActionContext)删除表[%s]失败",tableName);
				logger.error(msg, dae);
				// Rethrown after logging, so the ETL update is skipped and the caller sees the
				// failure.
				throw dae;
			}
		}
		
		/***
		 * 将数据状态(DIS_DATA_FROM)更改为[ETL]
		 */
		try {
			String sql = "UPDATE " + tableName + " SET DIS_DATA_FROM='ETL' WHERE " + pkParams;
			JdbcSupportDAO.getJdbcTemplate().update(sql, pkArgs);
		} catch (DataAccessException  dae) {
			String msg = String.format("trigger(ActionContext)更新表[%s]失败",tableName);
			logger.error(msg, dae);
			throw dae;
		}
		
		// Returns 0 whatever the row counts were.
		return 0;
	}
}
