/*
 * Keeps a dated history ("zipper") table in step with a business table for one report. Each run
 * closes changed or deleted versions with today's date and opens new versions that start the next
 * day and end at a far-future date. The trigger reads reportId, dataDate and instId from the
 * action context and limits the business rows to that bank and data date. It builds the column
 * list and key join from the template's columns, then runs four steps in a fixed order on the same
 * tables: undo today's earlier run, add unseen keys, version changed rows, and version rows
 * flagged D.
 */
package jes.ioc.s.dis.ext;

import java.util.List;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ext.DisExtSingleConfig;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.DBType;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisZipperTableTrigger implements IActionTrigger {
	private static final Logger logger = Logger.getLogger(DisZipperTableTrigger.class);

	@Autowired
	private DisCommonService disCommonService;

	@Autowired
	private DisExtSingleConfigService disExtSingleConfigService;

	/**
	 * End date that marks a version as still open; the update and delete steps only close versions
	 * carrying it.
	 */
	private static final String EXPIRATION_TIME = "2099-12-31";

	/**
	 * insert new Data
	 * 新增表中新增的数据
	 * @param newTablename 新采单表名
	 * @param allCloumns 所有列
	 * @param keys where equel 字段,join,多个字段直接用and连接 
	 * @param advancedEqualCondition 其他条件
	 * @param zipperTablename 拉链表名
	 * @return
	 */
	public int addHisData(String newTablename, String allCloumns, String keys, String advancedEqualCondition,
	        String zipperTablename) {
		// Copies each business row whose keys match no history row, starting tomorrow and
		// open-ended. advancedEqualCondition comes after the NOT EXISTS, so it filters the
		// business rows rather than the subquery. Returns the inserted count.
		StringBuilder addSql = new StringBuilder();
		addSql.append("insert into ").append(zipperTablename).append(" (").append(allCloumns)
		        .append(",DIS_START_DATE,DIS_END_DATE) select ").append(allCloumns).append(",'")
		        .append(DateUtil.getNextOffsetDay(1, DateUtil.getToday())).append("','").append(EXPIRATION_TIME)
		        .append("' from ").append(newTablename).append(" i where  not exists (select 1 from ")
		        .append(zipperTablename).append("  h where ").append(keys).append(")  ").append(advancedEqualCondition);
		return JdbcSupportDAO.getJdbcTemplate().update(addSql.toString());
	}

	/**
	 * update old Data
	 *  <: set endDate = today,startDate = nextDate
	 * 更新数据从 过期时间 到 下一天
	 * 先删除,再做
	 * @param newTablename 新采单表名
	 * @param allCloumns 所有列
	 * @param keys where equel 字段,同键值,多个字段直接用and连接 
	 * @param advancedEqualCondition 其他条件
	 * @param zipperTablename 拉链表名
	 * @return
	 */
	public int updateHisData(String newTablename, String allCloumns, String keys, String advancedEqualCondition,
	        String zipperTablename) {
		String today = DateUtil.getToday();
		String nextOffsetDay = DateUtil.getNextOffsetDay(1, today);
		// 把原来拉链表状态改掉
		String deleteOldEndData = "delete from " + zipperTablename + " h where h.DIS_END_DATE='" + today
		        + "'  and  exists (select 1 from  " + newTablename + "  i where    " + keys + advancedEqualCondition
		        + ")";

		// Here keys also carries the changed-column test from the trigger, so both deletes and the
		// insert only touch keys whose non-key values differ between the business and history
		// rows.
		String deleteOldStartData = "delete from " + zipperTablename + " h where h.DIS_START_DATE='" + nextOffsetDay
		        + "'  and  exists (select 1 from  " + newTablename + "  i where    " + keys + advancedEqualCondition
		        + ")";
		StringBuilder updateDataEndDate = new StringBuilder();
		// 1.老数据结束日期置为今天
		updateDataEndDate.append("update ").append(zipperTablename).append(" h set h.DIS_END_DATE='").append(today)
		        .append("' where exists (select 1 from  ").append(newTablename).append("  i where    ").append(keys)
		        .append(advancedEqualCondition).append(") and  h.DIS_END_DATE='").append(EXPIRATION_TIME).append("'");
		// 2.插入新数据
		StringBuilder addData = new StringBuilder();
		// Must run after the end-date update, because it picks business rows whose matching
		// history version now ends today. Each gets a new version from tomorrow to the open date,
		// and its count is the method's result.
		addData.append("insert into ").append(zipperTablename).append(" (").append(allCloumns)
		        .append(",DIS_START_DATE,DIS_END_DATE) select ").append(allCloumns).append(",'").append(nextOffsetDay)
		        .append("','").append(EXPIRATION_TIME).append("' from ").append(newTablename)
		        .append(" i where exists (select 1 from  ").append(zipperTablename).append("  h where h.DIS_END_DATE='")
		        .append(today).append("' and  ")
		        .append(keys).append(" ) ").append(advancedEqualCondition);
		// execute
		JdbcSupportDAO.getJdbcTemplate().update(adaptDelete(deleteOldEndData));
		// Order: drop versions ending today, close the open versions to today, insert the new
		// versions, then drop versions starting tomorrow that still differ from the business row.
		// The versions just inserted equal that row, so they are kept.
		JdbcSupportDAO.getJdbcTemplate().update(updateDataEndDate.toString());
		int i = JdbcSupportDAO.getJdbcTemplate().update(addData.toString());
		JdbcSupportDAO.getJdbcTemplate().update(adaptDelete(deleteOldStartData));
		return i;
	}

	/**
	 * delete old Data
	 *  <: set endData = today where operateFlag is D
	 * advancedEqualCondition 控制过数据日期
	 *  先删除 再做
	 * @param newTablename 新采单表名
	 * @param allCloumns 所有列
	 * @param keys where equel 字段,同键值,多个字段直接用and连接,需要有唯一性业务 
	 * @param advancedEqualCondition 其他条件
	 * @param zipperTablename 拉链表名
	 * @return
	 */
	private int deleteHisData(String newTablename, String allCloumns, String keys, String advancedEqualCondition,
	        String zipperTablename) {
		// Handles rows whose DIS_OPERATE_FLAG is D: removes any open version starting tomorrow for
		// their keys, closes the remaining open version to today, then inserts a D-flagged version
		// from tomorrow. Returns the insert count.
		String today = DateUtil.getToday();
		String nextOffsetDay = DateUtil.getNextOffsetDay(1, today);
		StringBuilder deleteData = new StringBuilder();
		deleteData.append("update ").append(zipperTablename).append(" h set h.DIS_END_DATE='").append(today).append("'")
		        .append(" where  exists (select 1 from ").append(newTablename).append("  i where ")
		        .append(keys).append(advancedEqualCondition)
		        .append(" and i.DIS_OPERATE_FLAG='D' ) and h.DIS_END_DATE='").append(EXPIRATION_TIME).append("'");

		StringBuilder addBackupData = new StringBuilder();
		// The insert does no key check against history, so every D row in the bank and date slice
		// gets one D version per run.
		addBackupData.append("insert into ").append(zipperTablename).append(" (").append(allCloumns)
		        .append(",DIS_START_DATE,DIS_END_DATE,DIS_OPERATE_FLAG) select ").append(allCloumns).append(",'")
		        .append(nextOffsetDay).append("','").append(EXPIRATION_TIME).append("','D' from ").append(newTablename)
		        .append(" i where  1=1 ").append(advancedEqualCondition).append(" and i.DIS_OPERATE_FLAG='D'  ");

		StringBuilder deleteOldData = new StringBuilder();
		deleteOldData.append("delete from ").append(zipperTablename).append(" h where exists (select 1 from ")
		        .append(newTablename).append("  i where ").append(keys).append(advancedEqualCondition)
		        .append(" and i.DIS_OPERATE_FLAG='D' ) and h.DIS_END_DATE='").append(EXPIRATION_TIME)
		        .append("' and h.DIS_START_DATE='").append(nextOffsetDay).append("'");
		// execute
		JdbcSupportDAO.getJdbcTemplate().update(adaptDelete(deleteOldData.toString()));
		// The delete runs first so that a version opened for tomorrow earlier in the same run is
		// removed rather than closed to today.
		JdbcSupportDAO.getJdbcTemplate().update(deleteData.toString());
		int i = JdbcSupportDAO.getJdbcTemplate().update(addBackupData.toString());
		return i;
	}

	/**
	 * 撤销当天对这些主键做过的拉链：删除明天开始的版本，把今天结束的版本重新打开
	 * @param keys where equel 字段（只是主键）
	 */
	private void undoToday(String newTablename, String keys, String advancedEqualCondition, String zipperTablename) {
		// Rows are matched through the business table's keys within the slice, so history for keys
		// absent from the business rows is left as it is.
		String today = DateUtil.getToday();
		String exists = " and exists (select 1 from " + newTablename + " i where " + keys + advancedEqualCondition + ")";
		JdbcSupportDAO.getJdbcTemplate().update(adaptDelete("delete from " + zipperTablename + " h where h.DIS_START_DATE='"
		        + DateUtil.getNextOffsetDay(1, today) + "'" + exists));
		// After the delete, versions closed today get the open date back, so a rerun sees the same
		// open versions as before that day's first run.
		JdbcSupportDAO.getJdbcTemplate().update("update " + zipperTablename + " h set h.DIS_END_DATE='" + EXPIRATION_TIME
		        + "' where h.DIS_END_DATE='" + today + "'" + exists);
	}

	/**
	 * MariaDB/MySQL 的单表 DELETE 不能带别名，改为多表形式 delete h from T h
	 */
	private static String adaptDelete(String sql) {
		if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// Example: "delete from Z h where x" becomes "delete h from Z h where x". Only a
			// leading delete with alias h is rewritten, and other databases get the SQL unchanged.
			return sql.replaceFirst("^delete from (\\S+) h ", "delete h from $1 h ");
		}
		return sql;
	}

	@Override
	public int trigger(ActionContext context) {
		// context.get must return a value for all three keys, or toString throws before any SQL
		// runs.
		String reportId = context.get("reportId").toString();

		String dataDate = context.get("dataDate").toString();

		String orgid = context.get("instId").toString();

		String advancedCondition = null;
		// When either the bank id or the data date is blank, no slice filter is added and every
		// step covers the whole business table.
		if (!StringUtil.isBlank(orgid) && !StringUtil.isBlank(dataDate))
			// quotes are doubled so the values stay SQL literals
			advancedCondition = " and i.DIS_BANK_ID='" + orgid.replace("'", "''") + "' and i.DIS_DATA_DATE='"
			        + dataDate.replace("'", "''") + "'";
		else
			advancedCondition = "";
		DisTemplateInfo _disTemplateInfo = disCommonService.getTemplate(reportId);
		final String templateId = _disTemplateInfo.getTemplateId();
		final String bussinessTName = _disTemplateInfo.getBussinessTName();
		final DisExtSingleConfig disExtSingleConfigById = disExtSingleConfigService
		        .getDisExtSingleConfigById(templateId);
		// Without a config, or with a zipper flag other than Y, nothing runs and 0 is returned.
		if ((null != disExtSingleConfigById) && StringUtil.isY(disExtSingleConfigById.getZipperFlag())) {
			String zipperTableName = disExtSingleConfigById.getZipperTableName();
			if (StringUtil.isBlank(zipperTableName)) {
				logger.warn("---拉链表没有配置表名，请在DIS_EXT_SINGLE_CONFIG表中正确配置拉链表信息---");
				// -1 only signals a missing history table name; every other path returns 0.
				return -1;
			}
			// 字段
			StringBuffer allCloumns = new StringBuffer();
			// 其他字段的更新
			StringBuffer otherCondition = new StringBuffer();
			// Map where 字段
			String keys = getKeyCondition(_disTemplateInfo, allCloumns, otherCondition);
			// equel 字段,多个字段直接用and连接

			// 同一天再次执行：先撤销当天的结果（明天开始的版本删除，今天结束的版本重新打开），再按新数据生成
			undoToday(bussinessTName, keys, advancedCondition, zipperTableName);
			int addHisData = addHisData(bussinessTName, allCloumns.toString(), keys, advancedCondition, zipperTableName);
			// The update step gets keys plus the null-aware changed-column test, so only rows with
			// a changed non-key column are versioned.
			int updateHisData = updateHisData(bussinessTName, allCloumns.toString(),
			        keys + otherCondition.toString(), advancedCondition, zipperTableName);
			int deleteHisData = deleteHisData(bussinessTName, allCloumns.toString(), keys, advancedCondition,
			        zipperTableName);
			logger.info("新增：" + addHisData + "条，" + "修改：" + updateHisData + "条，" + "删除：" + deleteHisData + "条");
			return 0;
		}
		return 0;
	}

	/**
	 * Walks the template's columns once. Every column goes into allCloumns, business-key columns
	 * become "i.X= h.X" joined with and (the returned string), and the others become a null-aware
	 * difference test OR-ed inside otherCondition.
	 */
	private String getKeyCondition(DisTemplateInfo _disTemplateInfo, StringBuffer allCloumns,
	        StringBuffer otherCondition) {
		StringBuffer forKeyCondition = new StringBuffer();
		// Example: key A and non-key B give keys "i.A= h.A ", allCloumns "A,B" and otherCondition
		// " and ( i.B!= h.B or (i.B is null and  h.B is not null ) or ( i.B is not null and  h.B
		// is null )  )".
		otherCondition.append(" and ( ");
		List<DisTemplateColumn> columns = _disTemplateInfo.findNoDisStartColumn2();
		for (DisTemplateColumn filed : columns) {
			allCloumns.append(filed.getColumnId()).append(",");
			if (StringUtil.isY(filed.getBusinessKey())) {
				forKeyCondition.append("i.");
				forKeyCondition.append(filed.getColumnId());
				forKeyCondition.append("= h.");
				forKeyCondition.append(filed.getColumnId()).append(" and ");
			} else {
				otherCondition.append("i.");
				otherCondition.append(filed.getColumnId());
				otherCondition.append("!= h.");
				otherCondition.append(filed.getColumnId());
				// The null clauses are needed because != on a null never matches, so a change to
				// or from null would otherwise go unnoticed.
				otherCondition.append(" or (");
				otherCondition.append("i.");
				otherCondition.append(filed.getColumnId()).append(" is null and ");
				otherCondition.append(" h.");
				otherCondition.append(filed.getColumnId()).append(" is not null ) or ( ");
				otherCondition.append("i.");
				otherCondition.append(filed.getColumnId()).append(" is not null and ");
				otherCondition.append(" h.");
				otherCondition.append(filed.getColumnId()).append(" is null )");
				otherCondition.append("  or ");
			}
		}
		// Drops the trailing comma.
		if (allCloumns.length() > 1)
			allCloumns.deleteCharAt(allCloumns.length() - 1);
		// Cuts the last four characters, "and ", from the trailing " and ".
		if (forKeyCondition.length() > 1)
			forKeyCondition.delete(forKeyCondition.length() - 4, forKeyCondition.length());

		if (otherCondition.length() > 1) {
			// Cuts the trailing " or " and closes the bracket opened above.
			otherCondition.delete(otherCondition.length() - 4, otherCondition.length());
			otherCondition.append(" )");
		}
		return forKeyCondition.toString();
	}
}
