package jes.single;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import jes.DisTestSupport;

/**
 * 单表流程流转（加锁、检查）、流程配置与菜单、回执与特征码查询
 */
public class SingleFlowTest extends DisTestSupport {

	private MockHttpServletRequestBuilder switchRows(String flowId, String step, String action, String table, String reportId,
			String... keys) {
		StringBuilder json = new StringBuilder();
		for (String a : keys) {
			json.append(",{\"flowId\":\"").append(flowId).append("\",\"stepId\":\"").append(step).append("\",\"actionId\":\"")
					.append(action).append("\",\"tableName\":\"").append(table)
					.append("\",\"pkParams\":\"A='${A}' and DIS_DATA_DATE='${DIS_DATA_DATE}'\",\"A\":\"").append(a)
					.append("\",\"DIS_DATA_DATE\":\"2026-11-30\",\"reportId\":\"").append(reportId)
					.append("\",\"instId\":\"GLOBAL\",\"dataDate\":\"2026-11-30\"}");
		}
		return post("/singleProcessSwitch.ajax").param("f", "*.DIS0401").contentType(MediaType.APPLICATION_JSON)
				.content("[" + json.substring(1) + "]");
	}

	private String state(String table, String a) {
		return jdbc.queryForObject("select concat_ws('/', DIS_CURR_STEP, DIS_PRE_STEP, DIS_FLOW_STATUS, DIS_EDIT_LOCK) from " + table
				+ " where A=?", String.class, a);
	}

	private String rows(String id, String step, String... keys) {
		String t = template(id, "DIS", "A:textfield:Y");
		for (String a : keys) {
			jdbc.update("insert into " + t + " (A, DIS_DATA_DATE, DIS_BANK_ID, DIS_CURR_STEP, DIS_EDIT_LOCK)"
					+ " values (?, '2026-11-30', 'GLOBAL', ?, 'N')", a, step);
		}
		return t;
	}

	@Test
	public void switchMovesEachPostedRow() throws Exception {
		String t = rows("YPS" + RUN, "fill", "1", "2");
		mvc.perform(switchRows(flow("YFS" + RUN), "fill", "submit", t, "YPS" + RUN, "1", "2")).andExpect(content().string("操作成功"));
		assertEquals("audit/fill/待审核/N", state(t, "1"));
		assertEquals("audit/fill/待审核/N", state(t, "2"));
	}

	@Test
	public void beforeCheckRefusesAndLockedRowIsSkipped() throws Exception {
		String id = "YPC" + RUN, flowId = flow("YFC" + RUN);
		String t = rows(id, "audit", "1");
		jdbc.update("insert into vine_action_trigger (FLOW_ID, ACTION_ID, BEFORE_AFTER, TRIGGER_BEAN, TRIGGER_ORDER)"
				+ " values (?, 'pass', 'B', 'disSubmitCheck', 1)", flowId);
		jdbc.update("insert into dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, INST_ID, FLOW_ID, VERIFY_STATUS)"
				+ " values ('TT', ?, '2026-11-30', 'GLOBAL', ?, 'NOPASS')", id, flowId);
		mvc.perform(switchRows(flowId, "audit", "pass", t, id, "1")).andExpect(content().string("通过未通过检查[disSubmitCheck]"));
		assertEquals("audit/N", state(t, "1"));
		jdbc.update("update dis_task_inst_status set VERIFY_STATUS='PASS' where REPORT_ID=?", id);
		jdbc.update("update " + t + " set DIS_EDIT_LOCK='Y'");
		mvc.perform(switchRows(flowId, "audit", "pass", t, id, "1")).andExpect(content().string("存在被锁的数据，系统自动跳过！"));
		assertEquals("audit/Y", state(t, "1"));
		jdbc.update("update " + t + " set DIS_EDIT_LOCK='N'");
		mvc.perform(switchRows(flowId, "audit", "pass", t, id, "1")).andExpect(content().string("操作成功"));
		assertEquals("end/audit/已审核/N", state(t, "1"));
	}

	@Test
	public void saveFlowToTemplateInsertsThenUpdates() throws Exception {
		String id = "YCF" + RUN;
		mvc.perform(SingleWriteTest.form("/saveFlowToTemplate.ajax", "templateId", id, "singleFlowId", "F1"))
				.andExpect(jsonPath("$.msg").value("保存成功"));
		mvc.perform(SingleWriteTest.form("/saveFlowToTemplate.ajax", "templateId", id, "singleFlowId", "F2", "v1", "D"))
				.andExpect(jsonPath("$.msg").value("保存成功"));
		assertEquals("F2/D", jdbc.queryForObject("select concat(SINGLE_FLOW_ID, '/', V1) from dis_ext_single_config where TEMPLATE_ID=?",
				String.class, id));
	}

	@Test
	public void menuSqlOfFlowStepsLandsInMenuTable() throws Exception {
		String id = "YMN" + RUN, flowId = flow("YFM" + RUN);
		String sql = mvc.perform(SingleWriteTest.form("/getFlowByFlowId.ajax", "singleFlowId", flowId, "ssId", "DIS",
				"templateName", "菜单", "templateId", id)).andReturn().getResponse().getContentAsString();
		mvc.perform(SingleWriteTest.form("/generalMenuInfo.ajax", "value", sql)).andExpect(content().string("success"));
		String top = "M999_DIS_" + id + "_" + flowId;
		String url = "&templateId=" + id + "&ssId=DIS&fromStepId=fill";
		assertEquals("/菜单/;" + top + "/填报/singleTableFill.do?f=*.DIS0402" + url + ";" + top + "/审核/singleTableAudit.do?f=*.DIS0403" + url,
				String.join(";", jdbc.queryForList("select concat(PARENT_ID, '/', MENU_NAME, '/', MENU_URL) from jes_menu_info"
						+ " where MENU_ID like ? order by MENU_ID", String.class, top + "%")));
		mvc.perform(SingleWriteTest.form("/generalMenuInfo.ajax", "value", "insert into jes_menu_info (MENU_ID) values ('" + top))
				.andExpect(content().string("error"));
	}

	@Test
	public void backMessageOfSerialNumber() throws Exception {
		jdbc.update("insert into qc_report_result (TRANS_SERIAL_NUMBER, RESULT_DESC) values (?, '已接收'), (?, '')", "YR" + RUN, "YE" + RUN);
		mvc.perform(SingleWriteTest.form("/watchBackMessages.ajax", "transSerialNumber", "YR" + RUN))
				.andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.msg").value("已接收"));
		mvc.perform(SingleWriteTest.form("/watchBackMessages.ajax", "transSerialNumber", "YE" + RUN))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("没有查到回执信息，请稍后再试！"));
	}

	@Test
	public void featureCodeStoreRunsStoredSql() throws Exception {
		String t = rows("YFK" + RUN, "fill", "1", "2");
		jdbc.update("insert into jes_script (RES_ID, SCRIPT_CONTENT) values (?, ?)", "YFK" + RUN, "select A from " + t + " order by A");
		mvc.perform(SingleWriteTest.form("/watchFeatureCodeStore.ajax", "sqlId", "YFK" + RUN))
				.andExpect(jsonPath("$[*].A", Matchers.contains("1", "2")));
	}
}
