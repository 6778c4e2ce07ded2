package jes.flow;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Arrays;

import org.junit.Test;

import jes.utils.DateUtil;

/**
 * 流程动作：提交检查、数据步骤流转、加锁、审核删除标识、拉链表，均由 vine_action_trigger 配置，经任务页与单表页的 singleProcessSwitch.ajax 执行
 */
public class FlowSwitchTest extends FlowTestSupport {

	@Test
	public void switchMovesPostedRowsThatPassAndRefusesWhenOneDoesNot() throws Exception {
		String flowId = flow(id("FW")), t = id("TW"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		trigger(flowId, "submit", "B", "disSubmitCheck", 1);
		trigger(flowId, "submit", "B", "disExtUpdateDataStepService", 2);
		row(table, "K1", "x", "fill", "USER", "A", "PASS");
		row(table, "K2", "x", "fill", "USER", "A", "PASS");
		row(table, "K3", "x", "fill", "USER", "A", "NOPASS");

		processSwitch(t, flowId, "fill", "submit", keys("K1")).andExpect(content().string("操作成功"));
		processSwitch(t, flowId, "fill", "submit", keys("K2", "K3")).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.message").value("提交未通过检查[disSubmitCheck]"));
		assertEquals(Arrays.asList("K1:audit", "K2:fill", "K3:fill"), col("select concat(A, ':', DIS_STEP_ID) from " + table
				+ " order by A"));
		assertEquals(Arrays.asList("audit:1", "fill:2"), col("select concat(STEP_ID, ':', DATA_COUNT) from"
				+ " dis_step_statistics where REPORT_ID=? and FLOW_ID=? order by STEP_ID", t, flowId));
	}

	@Test
	public void wholeTaskSubmitIsCheckedOnTheTaskThenMovesTheTaskRowsOfStepWithinTargetFilter() throws Exception {
		String flowId = flow(id("FU")), t = id("TU"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		jdbc.update("update dis_template_info set TARGET_FILTER=? where TEMPLATE_ID=?", "B<>'skip' and DIS_BANK_ID='${BANK_ID}'",
				t);
		trigger(flowId, "submit", "B", "disSubmitCheck", 1);
		trigger(flowId, "submit", "B", "disExtUpdateDataStepService", 2);
		task(id("U1"), t, flowId, "fill", BANK, "NOPASS", "run");
		row(table, "M1", "x", "fill", "USER", "A", null);
		row(table, "M2", "x", "fill", "ETL", null, null);
		row(table, "M3", "skip", "fill", "USER", "A", null);
		row(table, "M4", "x", "audit", "USER", "A", null);
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID, DIS_STEP_ID) values ('M5', 'x', '2026-01-01', ?,"
				+ " 'fill')", BANK);
		String steps = "select concat(A, ':', DIS_STEP_ID) from " + table + " order by A";

		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(jsonPath("$.message").value("提交未通过检查[disSubmitCheck]"));
		assertEquals(Arrays.asList("M1:fill", "M2:fill", "M3:fill", "M4:audit", "M5:fill"), col(steps));
		// 没有校验状态也不算通过
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS=NULL where REPORT_ID=?", t);
		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(jsonPath("$.success").value(false));
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS='PASS' where REPORT_ID=?", t);
		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("M1:audit", "M2:audit", "M3:fill", "M4:audit", "M5:fill"), col(steps));
		assertEquals(Arrays.asList("audit:3", "fill:1"), col("select concat(STEP_ID, ':', DATA_COUNT) from"
				+ " dis_step_statistics where REPORT_ID=? and FLOW_ID=? order by STEP_ID", t, flowId));
		// 强制提交的模板不看任务的校验状态
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS='NOPASS' where REPORT_ID=?", t);
		jdbc.update("update dis_template_info set V0='Y' where TEMPLATE_ID=?", t);
		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(content().string("操作成功"));
	}

	@Test
	public void singleTablePageSubmitIsCheckedOnTheTaskSkipsLockedRowsAndPassWritesTheZipper() throws Exception {
		String flowId = flow(id("FP")), t = id("TP"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		String zip = table + "_zip", open = DateUtil.getNextOffsetDay(1, DateUtil.getToday()) + ":2099-12-31";
		jdbc.execute("create table " + zip + " (A VARCHAR(100), B VARCHAR(100), DIS_START_DATE VARCHAR(10),"
				+ " DIS_END_DATE VARCHAR(10), DIS_OPERATE_FLAG CHAR(1))");
		mvc.perform(post("/saveFlowToTemplate.ajax").param("f", "*.DIS0401").param("templateId", t).param("singleFlowId", flowId)
				.param("zipperFlag", "Y").param("zipperTableName", zip)).andExpect(jsonPath("$.msg").value("保存成功"));
		trigger(flowId, "submit", "B", "disSubmitCheck", 1);
		trigger(flowId, "pass", "A", "disZipperTableTrigger", 1);
		task(id("P1"), t, flowId, "fill", BANK, "NOPASS", "run");
		row(table, "S1", "x", "fill", "USER", "A", null);
		row(table, "S2", "y", "fill", "USER", "A", null);

		pageSwitch(t, table, flowId, "fill", "submit", "S1", "S2").andExpect(content().string("提交未通过检查[disSubmitCheck]"));
		assertEquals(Arrays.asList("S1:", "S2:"), col("select concat(A, ':', ifnull(DIS_CURR_STEP, '')) from " + table + " order by A"));
		// 有前置检查时加锁：被锁的行跳过
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS='PASS' where REPORT_ID=?", t);
		jdbc.update("update " + table + " set DIS_EDIT_LOCK='Y' where A='S2'");
		pageSwitch(t, table, flowId, "fill", "submit", "S1", "S2").andExpect(content().string("存在被锁的数据，系统自动跳过！"));
		assertEquals(Arrays.asList("S1:audit:N", "S2::Y"), col("select concat(A, ':', ifnull(DIS_CURR_STEP, ''), ':', DIS_EDIT_LOCK)"
				+ " from " + table + " order by A"));
		pageSwitch(t, table, flowId, "audit", "pass", "S1").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("S1:x:" + open, "S2:y:" + open), col("select concat_ws(':', A, B, DIS_START_DATE, DIS_END_DATE)"
				+ " from " + zip + " order by A"));
	}

	@Test
	public void auditDelDeletesRowsFlaggedDAndMarksOthersEtl() throws Exception {
		String flowId = flow(id("FA")), t = id("TA"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		trigger(flowId, "back", "B", "disExtAuditDelService", 1);
		row(table, "D1", "x", null, "USER", "D", null);
		row(table, "D2", "x", null, "USER", "D", null);
		row(table, "E1", "x", null, "USER", "E", null);
		row(table, "E'2", "x", null, "USER", "E", null);

		pageSwitch(t, table, flowId, "audit", "back", "D1", "E1", "E'2").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("D2:USER:", "E'2:ETL:fill", "E1:ETL:fill"), col("select concat_ws(':', A, DIS_DATA_FROM,"
				+ " ifnull(DIS_CURR_STEP, '')) from " + table + " order by A"));
	}
}
