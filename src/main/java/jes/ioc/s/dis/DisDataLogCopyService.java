/*
 * Copies one institution's rows for one data date from a template's business table into the
 * same-named table with a _log suffix, skipping rows whose DIS_DATA_FROM is 'ETL'. columns builds
 * the shared column list, which DisDataWriteBackService reuses.
 */
package jes.ioc.s.dis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.vine.context.ActionContext;

/**
 * 数据日志：把业务表中任务机构、日期的非 ETL 数据复制到 <业务表>_log
 */
public class DisDataLogCopyService {

	@Autowired
	private DisCommonService disCommonService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 返回复制的行数 */
	public int trigger(ActionContext context) {
		// The context must carry reportId, instId and dataDate. The insert and the select use the
		// same column list, so values land in matching positions.
		DisTemplateInfo info = disCommonService.getTemplate((String) context.get("reportId"));
		String cols = columns(info);
		return jdbcTemplate.update("insert into " + info.getTableName() + "_log (" + cols + ") select " + cols + " from "
				+ info.getTableName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=?"
				+ " and (DIS_DATA_FROM<>'ETL' or DIS_DATA_FROM is null)", context.get("instId"), context.get("dataDate"));
	}

	/** 模板物理列，以逗号连接 */
	static String columns(DisTemplateInfo info) {
		StringBuilder cols = new StringBuilder();
		for (DisTemplateColumn c : info.getPhysColumns()) {
			cols.append(",").append(c.getColumnId());
		}
		// substring(1) drops the leading comma, so columns A and B give ",A,B" and then "A,B".
		// With no physical columns the builder is empty and substring(1) throws.
		return cols.substring(1);
	}
}
