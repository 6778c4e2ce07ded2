/*
 * Replaces a template's buffer-table rows for one institution and data date with the
 * business-table rows for that key, skipping rows whose DIS_OPERATE_FLAG is D. A template without
 * a buffer table name is skipped, and 0 is returned.
 */
package jes.ioc.s.dis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

/**
 * 数据回写：以业务表中任务机构、日期未删除（DIS_OPERATE_FLAG 不为 D）的数据替换缓存表中的数据
 */
public class DisDataWriteBackService {

	@Autowired
	private DisCommonService disCommonService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 返回写回的行数 */
	public int trigger(ActionContext context) {
		DisTemplateInfo info = disCommonService.getTemplate((String) context.get("reportId"));
		if (StringUtil.isBlank(info.getBufferTableName())) {
			return 0;
		}
		Object instId = context.get("instId");
		Object dataDate = context.get("dataDate");
		// Deleting first makes a rerun replace the key's rows instead of adding duplicates. The
		// returned count covers only the inserted rows.
		jdbcTemplate.update("delete from " + info.getBufferTableName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=?", instId,
				dataDate);
		String cols = DisDataLogCopyService.columns(info);
		// Null flags are kept explicitly because NULL<>'D' is not true in SQL.
		return jdbcTemplate.update("insert into " + info.getBufferTableName() + " (" + cols + ") select " + cols + " from "
				+ info.getTableName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=?"
				+ " and (DIS_OPERATE_FLAG<>'D' or DIS_OPERATE_FLAG is null)", instId, dataDate);
	}
}
