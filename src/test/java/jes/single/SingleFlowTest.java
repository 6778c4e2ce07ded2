/*
 * Exercises the single-table flow setup endpoints. They cover saving a flow for a template,
 * generating menu SQL and running it, looking up a receipt by serial number, and running a stored
 * query for a feature code. Every request goes through SingleWriteTest.form, which posts its
 * name/value pairs with f=*.DIS0401.
 */
package jes.single;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.hamcrest.Matchers;
import org.junit.Test;

import jes.DisTestSupport;

/**
 * 单表流程配置与菜单、回执与特征码查询（流程流转见 jes.flow.FlowSwitchTest）
 */
public class SingleFlowTest extends DisTestSupport {

	@Test
	public void saveFlowToTemplateInsertsThenUpdates() throws Exception {
		String id = "YCF" + RUN;
		// The first save creates the configuration row. The second, with v1, must change the same
		// row, which is why a single F2/D is read back.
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
		// The SQL text that getFlowByFlowId returns is passed unchanged to generalMenuInfo.ajax.
		String sql = mvc.perform(SingleWriteTest.form("/getFlowByFlowId.ajax", "singleFlowId", flowId, "ssId", "DIS",
				"templateName", "菜单", "templateId", id)).andReturn().getResponse().getContentAsString();
		mvc.perform(SingleWriteTest.form("/generalMenuInfo.ajax", "value", sql)).andExpect(content().string("success"));
		// Menu ids start with M999_DIS_<template>_<flow>. The first row expected is the parent 菜单
		// with empty PARENT_ID and MENU_URL, followed by its fill and audit entries.
		String top = "M999_DIS_" + id + "_" + flowId;
		String url = "&templateId=" + id + "&ssId=DIS&fromStepId=fill&stepId=";
		assertEquals("/菜单/;" + top + "/填报/singleTableFill.do?f=*.DIS0402" + url + "fill;" + top + "/审核/singleTableAudit.do?f=*.DIS0403" + url + "audit",
				String.join(";", jdbc.queryForList("select concat(PARENT_ID, '/', MENU_NAME, '/', MENU_URL) from jes_menu_info"
						+ " where MENU_ID like ? order by MENU_ID", String.class, top + "%")));
		// An incomplete insert statement is answered with error.
		mvc.perform(SingleWriteTest.form("/generalMenuInfo.ajax", "value", "insert into jes_menu_info (MENU_ID) values ('" + top))
				.andExpect(content().string("error"));
		// 只执行菜单注册语句
		mvc.perform(SingleWriteTest.form("/generalMenuInfo.ajax", "value", "update jes_menu_info set DISPLAY='N' where MENU_ID='" + top + "'"))
				.andExpect(content().string("error"));
		// DISPLAY is still Y, which shows the rejected update was not run.
		assertEquals("Y", jdbc.queryForObject("select DISPLAY from jes_menu_info where MENU_ID=?", String.class, top));
	}

	@Test
	public void backMessageOfSerialNumber() throws Exception {
		// YR has a receipt text and YE has an empty one. Both YE and the absent YN must get the
		// same not-found message.
		jdbc.update("insert into qc_report_result (TRANS_SERIAL_NUMBER, RESULT_DESC) values (?, '已接收'), (?, '')", "YR" + RUN, "YE" + RUN);
		mvc.perform(SingleWriteTest.form("/watchBackMessages.ajax", "transSerialNumber", "YR" + RUN))
				.andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.msg").value("已接收"));
		mvc.perform(SingleWriteTest.form("/watchBackMessages.ajax", "transSerialNumber", "YE" + RUN))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("没有查到回执信息，请稍后再试！"));
		mvc.perform(SingleWriteTest.form("/watchBackMessages.ajax", "transSerialNumber", "YN" + RUN))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("没有查到回执信息，请稍后再试！"));
	}

	@Test
	public void featureCodeStoreRunsStoredSql() throws Exception {
		String t = template("YFK" + RUN, "DIS", "A:textfield:Y");
		jdbc.update("insert into " + t + " (A) values ('1'), ('2')");
		// The script row is keyed by the sqlId that the request sends. Its query orders by A, so
		// the reply lists 1 then 2.
		jdbc.update("insert into jes_script (RES_ID, SCRIPT_CONTENT) values (?, ?)", "YFK" + RUN, "select A from " + t + " order by A");
		mvc.perform(SingleWriteTest.form("/watchFeatureCodeStore.ajax", "sqlId", "YFK" + RUN))
				.andExpect(jsonPath("$[*].A", Matchers.contains("1", "2")));
	}
}
