package jes.flow;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * 流程中的数据复制触发器：抽取（缓存表 → 业务表）、回写（业务表 → 缓存表）、日志（业务表 → _log）
 */
public class FlowDataCopyTest extends FlowTestSupport {

	private String staged(String t) {
		String table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		jdbc.execute("create table " + table + "_stg like " + table);
		jdbc.update("update dis_template_info set BUFFER_TABLE_NAME=? where TEMPLATE_ID=?", table + "_stg", t);
		return table;
	}

	@Test
	public void extractionCopiesNewStagedRowsOfTaskIntoStepAsEtl() throws Exception {
		String flowId = flow(id("FE")), t = id("TE"), table = staged(t);
		trigger(flowId, "submit", "B", "disExtDataExtractionService", 1);
		row(table, "K1", "mine", "fill", "USER", "A", null);
		row(table + "_stg", "K1", "staged", null, null, null, null);
		row(table + "_stg", "S1", "s", null, null, null, "PASS");
		row(table + "_stg", "S2", "s", null, "USER", null, null);
		jdbc.update("insert into " + table + "_stg (A, DIS_DATA_DATE, DIS_BANK_ID) values ('S9', '2026-01-01', ?)", BANK);

		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("K1:mine:USER:fill", "S1:s:ETL:fill:PASS", "S2:s:ETL:fill"), col("select concat_ws(':', A,"
				+ " B, DIS_DATA_FROM, DIS_STEP_ID, DIS_VERIFY_STATUS) from " + table + " order by A"));
		assertEquals(Arrays.asList("fill:3"), col("select concat(STEP_ID, ':', DATA_COUNT) from dis_step_statistics"
				+ " where REPORT_ID=? and FLOW_ID=?", t, flowId));
	}

	@Test
	public void writeBackAndLogCopyRunOnlyWhenAllTaskRowsReachedTheNextStep() throws Exception {
		String flowId = flow(id("FB")), t = id("TB"), table = staged(t);
		jdbc.execute("create table " + table + "_log like " + table);
		trigger(flowId, "pass", "B", "disExtDataWriteBackService", 1);
		trigger(flowId, "pass", "B", "disExtDataLogCopyService", 2);
		row(table, "U1", "u", "end", "USER", "A", null);
		row(table, "E1", "e", "end", "ETL", null, null);
		row(table, "D1", "d", "end", "USER", "D", null);
		row(table, "U2", "u", "fill", "USER", "E", null);
		row(table + "_stg", "O1", "old", null, "ETL", null, null);
		jdbc.update("insert into " + table + "_stg (A, DIS_DATA_DATE, DIS_BANK_ID) values ('O2', '2026-01-01', ?)", BANK);

		processSwitch(t, flowId, "audit", "pass", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("O1", "O2"), col("select A from " + table + "_stg order by A"));
		assertEquals(Collections.emptyList(), col("select A from " + table + "_log"));

		jdbc.update("update " + table + " set DIS_STEP_ID='end' where A='U2'");
		processSwitch(t, flowId, "audit", "pass", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("E1:ETL", "O2", "U1:USER", "U2:USER"), col("select concat_ws(':', A, DIS_DATA_FROM) from "
				+ table + "_stg order by A"));
		assertEquals(Arrays.asList("D1", "U1", "U2"), col("select A from " + table + "_log order by A"));
		assertEquals(Arrays.asList("end:4"), col("select concat(STEP_ID, ':', DATA_COUNT) from dis_step_statistics"
				+ " where REPORT_ID=? and FLOW_ID=?", t, flowId));
	}
}
