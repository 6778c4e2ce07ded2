/*
 * Copies the report's buffer-table rows for the context's institution and data date into its
 * business table, skipping rows whose business key already exists there. Each copy is marked as
 * ETL data at the current step. The column lists come from the template's physical columns, and
 * the two DIS_ marker columns are supplied as constants.
 */
package jes.ioc.s.dis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

/**
 * 数据抽取：把缓存表（BUFFER_TABLE_NAME）中任务机构、日期的数据，业务主键在业务表中不存在的，
 * 以 DIS_DATA_FROM='ETL'、DIS_STEP_ID=当前步骤 写入业务表（TABLE_NAME）
 */
public class DisDataExtractionService {

	@Autowired
	private DisCommonService disCommonService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 返回写入的行数 */
	public int trigger(ActionContext context) {
		DisTemplateInfo info = disCommonService.getTemplate((String) context.get("reportId"));
		// With no buffer table there is nothing to extract, so it returns 0.
		if (StringUtil.isBlank(info.getBufferTableName())) {
			return 0;
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder keys = new StringBuilder();
		for (DisTemplateColumn c : info.getPhysColumns()) {
			String id = c.getColumnId();
			if (!"DIS_DATA_FROM".equals(id) && !"DIS_STEP_ID".equals(id)) {
				cols.append(id).append(",");
			}
			if (c.businessKey()) {
				keys.append(" and b.").append(id).append("=s.").append(id);
			}
		}
		// Prefixes each column with the buffer alias: "A,B," becomes "s.A,s.B,".
		String select = cols.toString().replaceAll("(\\w+),", "s.$1,");
		return jdbcTemplate.update("insert into " + info.getTableName() + " (" + cols + "DIS_DATA_FROM, DIS_STEP_ID) select "
				+ select + "'ETL', ? from " + info.getBufferTableName() + " s where s.DIS_BANK_ID=? and s.DIS_DATA_DATE=?"
				+ " and not exists (select 1 from " + info.getTableName() + " b where 1=1" + keys + ")",
				context.get("stepId"), context.get("instId"), context.get("dataDate"));
	}
}
