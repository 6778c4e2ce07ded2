package jes.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import jes.ioc.s.vine.ActionService;
import jes.vine.context.ActionContext;

/**
 * 流程动作：提交检查、数据步骤流转、审核删除标识，均由 vine_action_trigger 配置、ActionService 执行
 */
public class FlowSwitchTest extends FlowTestSupport {

	@Autowired
	private ActionService actionService;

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
	public void updateStepWithoutPostedRowsMovesTheTaskRowsOfStepWithinTargetFilter() throws Exception {
		String flowId = flow(id("FU")), t = id("TU"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		jdbc.update("update dis_template_info set TARGET_FILTER=? where TEMPLATE_ID=?", "B<>'skip' and DIS_BANK_ID='${BANK_ID}'",
				t);
		trigger(flowId, "submit", "B", "disExtUpdateDataStepService", 1);
		row(table, "M1", "x", "fill", "USER", "A", null);
		row(table, "M2", "x", "fill", "ETL", null, null);
		row(table, "M3", "skip", "fill", "USER", "A", null);
		row(table, "M4", "x", "audit", "USER", "A", null);
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID, DIS_STEP_ID) values ('M5', 'x', '2026-01-01', ?,"
				+ " 'fill')", BANK);

		processSwitch(t, flowId, "fill", "submit", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("M1:audit", "M2:audit", "M3:fill", "M4:audit", "M5:fill"),
				col("select concat(A, ':', DIS_STEP_ID) from " + table + " order by A"));
		assertEquals(Arrays.asList("audit:3", "fill:1"), col("select concat(STEP_ID, ':', DATA_COUNT) from"
				+ " dis_step_statistics where REPORT_ID=? and FLOW_ID=? order by STEP_ID", t, flowId));
	}

	@Test
	public void submitCheckWithoutPostedRowsChecksTheTaskAndForcedTemplatePasses() {
		String flowId = flow(id("FC")), t = id("TC");
		template(t, "DIS", "A:textfield:Y");
		trigger(flowId, "submit", "B", "disSubmitCheck", 1);
		task(id("C1"), t, flowId, "fill", BANK, "NOPASS", "run");

		assertFalse(actionService.processSwitch(taskContext(t, flowId)).isSuccess());
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS=NULL where REPORT_ID=?", t);
		assertFalse(actionService.processSwitch(taskContext(t, flowId)).isSuccess());
		jdbc.update("update dis_template_info set V0='Y' where TEMPLATE_ID=?", t);
		assertTrue(actionService.processSwitch(taskContext(t, flowId)).isSuccess());
		jdbc.update("update dis_template_info set V0=NULL where TEMPLATE_ID=?", t);
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS='PASS' where REPORT_ID=?", t);
		assertTrue(actionService.processSwitch(taskContext(t, flowId)).isSuccess());
	}

	private ActionContext taskContext(String t, String flowId) {
		ActionContext ctx = ActionContext.getInstance();
		ctx.put("reportId", t);
		ctx.put("instId", BANK);
		ctx.put("dataDate", DATE);
		ctx.put("flowId", flowId);
		ctx.put("stepId", "fill");
		ctx.put("actionId", "submit");
		return ctx;
	}

	@Test
	public void auditDelDeletesRowsFlaggedDAndMarksOthersEtl() {
		String flowId = flow(id("FA")), t = id("TA"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		trigger(flowId, "back", "B", "disExtAuditDelService", 1);
		row(table, "D1", "x", null, "USER", "D", null);
		row(table, "D2", "x", null, "USER", "D", null);
		row(table, "E1", "x", null, "USER", "E", null);

		for (String[] r : new String[][] { { "D1", "D" }, { "E1", "E" } }) {
			ActionContext ctx = ActionContext.getInstance();
			ctx.put("flowId", flowId);
			ctx.put("stepId", "audit");
			ctx.put("actionId", "back");
			ctx.put("tableName", table);
			ctx.put("pkParams", "A='" + r[0] + "'");
			ctx.put("DIS_OPERATE_FLAG", r[1]);
			assertTrue(actionService.processSwitch(ctx).isSuccess());
		}
		assertEquals(Arrays.asList("D2:USER:", "E1:ETL:fill"), col("select concat_ws(':', A, DIS_DATA_FROM,"
				+ " ifnull(DIS_CURR_STEP, '')) from " + table + " order by A"));
	}
}
