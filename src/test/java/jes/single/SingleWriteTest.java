/*
 * Checks the single-table write endpoints: insert, update with a move to the next step, delete,
 * and save followed by verification. Before each test a fresh template YW<RUN><n> gets its table,
 * a flow and a rule MAX<id> flagging AMT over 1000, so AMT 5000 verifies NOPASS and 10 verifies
 * PASS. form is also used by the other tests in this package. The row helpers read one row by A or
 * seed one dated 2026-11-30.
 */
package jes.single;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import jes.DisTestSupport;

/**
 * 单表数据的新增、修改、删除与保存后校验；金额超过1000的规则使校验不通过
 */
public class SingleWriteTest extends DisTestSupport {

	/**
	 * JUnit makes a new instance for every test, so only this static counter carries over and
	 * gives each test its own suffix.
	 */
	private static int n;
	private String id;
	private String table;
	private String flowId;

	@Before
	public void setUpTemplate() {
		// The post-increment means the first test uses suffix 0, the next 1, and so on.
		id = "YW" + RUN + n++;
		table = template(id, "DIS", "A:textfield:Y", "AMT:numberfield");
		flowId = flow("F" + id);
		// This plain insert depends on the rule id being new for every test.
		jdbc.update("insert into dis_rule (RULE_ID, DOME_SQL) values (?, ?)", "MAX" + id,
				"CAST(${COL_ID} AS DECIMAL(20,2)) > 1000 and ${FILTER_SQL}");
		jdbc.update("insert into dis_verify_config (RULE_IMP_ID, TEMPLATE_ID, SS_ID, RULE_ID, COL_ID, RULE_DES)"
				+ " values (?, ?, 'DIS', ?, 'AMT', '金额超限')", id, id, "MAX" + id);
	}

	static MockHttpServletRequestBuilder form(String url, String... kv) {
		// f is set first, then kv is read as name, value pairs. An odd-length kv goes out of
		// bounds.
		MockHttpServletRequestBuilder b = post(url).param("f", "*.DIS0401");
		for (int i = 0; i < kv.length; i += 2) {
			b.param(kv[i], kv[i + 1]);
		}
		return b;
	}

	private Map<String, Object> row(String a) {
		// queryForMap needs exactly one matching row, so reading an absent A throws.
		return jdbc.queryForMap("select * from " + table + " where A=?", a);
	}

	private void row(String a, String bank, String step, String from) {
		// Each seeded row has AMT 1 and status 填报. from sets DIS_DATA_FROM, which the delete test
		// uses to tell USER rows from ETL rows.
		jdbc.update("insert into " + table + " (A, AMT, DIS_DATA_DATE, DIS_BANK_ID, DIS_CURR_STEP, DIS_FLOW_STATUS, DIS_DATA_FROM)"
				+ " values (?, '1', '2026-11-30', ?, ?, '填报', ?)", a, bank, step, from);
	}

	@Test
	public void insertTakesFlowDefaultsVerifiesAndRefusesDuplicateKey() throws Exception {
		String[] insert = { "templateId", id, "flowId", flowId, "stepId", "fill", "dataDate", "2026-11-30", "A", "1", "AMT", "5000" };
		// No bank is sent, so the key takes GLOBAL: "1,2026-11-30,GLOBAL". AMT 5000 breaks the
		// rule, giving one error and NOPASS.
		mvc.perform(form("/singleSaveSoloDataWrite.ajax", insert))
				.andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.result.dataKey").value("1,2026-11-30,GLOBAL"))
				.andExpect(jsonPath("$.result.pkParams").value("A = '1' and DIS_DATA_DATE = '2026-11-30' and DIS_BANK_ID = 'GLOBAL'"))
				.andExpect(jsonPath("$.result.errorNum").value(1))
				.andExpect(jsonPath("$.result.verifyState").value("NOPASS"));
		Map<String, Object> r = row("1");
		// The columns expected after an insert: step fill, status 填报, source USER, flag A, verify
		// NOPASS and user admin.
		assertEquals("fill/填报/USER/A/NOPASS/admin", r.get("DIS_CURR_STEP") + "/" + r.get("DIS_FLOW_STATUS") + "/"
				+ r.get("DIS_DATA_FROM") + "/" + r.get("DIS_OPERATE_FLAG") + "/" + r.get("DIS_VERIFY_STATUS") + "/" + r.get("DIS_USER"));
		// Sending the same key again is refused.
		mvc.perform(form("/singleSaveSoloDataWrite.ajax", insert)).andExpect(jsonPath("$.msg").value("该数据已经存在，请修改主键"));
		// Without templateId the reply is 缺少模板.
		mvc.perform(form("/singleSaveSoloDataWrite.ajax", "flowId", flowId, "stepId", "fill", "A", "2"))
				.andExpect(jsonPath("$.msg").value("缺少模板"));
	}

	@Test
	public void updateSavesFormMovesToTargetStepAndReverifies() throws Exception {
		row("1", "GLOBAL", "fill", "USER");
		// The record is at fill and the target is audit, so it moves. DIS_PRE_STEP becomes fill,
		// the status 待审核 and the flag E, and AMT 10 passes.
		mvc.perform(form("/updateSingleSoloDataWrite.ajax", "templateId", id, "flowId", flowId, "dataKey", "1,2026-11-30,GLOBAL",
				"fromStepId", "fill", "DIS_CURR_STEP", "fill", "stepId", "audit", "A", "1", "AMT", "10"))
				.andExpect(jsonPath("$.result.verifyState").value("PASS"));
		Map<String, Object> r = row("1");
		assertEquals("10/audit/fill/待审核/E/PASS", r.get("AMT") + "/" + r.get("DIS_CURR_STEP") + "/" + r.get("DIS_PRE_STEP") + "/"
				+ r.get("DIS_FLOW_STATUS") + "/" + r.get("DIS_OPERATE_FLAG") + "/" + r.get("DIS_VERIFY_STATUS"));
		// 同一步骤：不流转；流程列不随表单修改
		mvc.perform(form("/updateSingleSoloDataWrite.ajax", "templateId", id, "flowId", flowId, "dataKey", "1,2026-11-30,GLOBAL",
				"fromStepId", "fill", "DIS_CURR_STEP", "audit", "stepId", "audit", "A", "1", "AMT", "5000", "DIS_FLOW_STATUS", "X"))
				.andExpect(jsonPath("$.result.verifyState").value("NOPASS"));
		r = row("1");
		assertEquals("5000/audit/待审核/NOPASS", r.get("AMT") + "/" + r.get("DIS_CURR_STEP") + "/" + r.get("DIS_FLOW_STATUS") + "/"
				+ r.get("DIS_VERIFY_STATUS"));
	}

	@Test
	public void saveDataWriteAddsOnceUnderBankAndDate() throws Exception {
		String[] add = { "templateId", id, "dataDate", "2026-11-30", "instId", "100000", "A", "1", "AMT", "2" };
		// saveDataWrite takes the bank from instId, so the key is "1,2026-11-30,100000" and
		// DIS_BANK_ID holds 100000.
		mvc.perform(form("/saveDataWrite.ajax", add)).andExpect(jsonPath("$.result.dataKey").value("1,2026-11-30,100000"));
		assertEquals("USER/A/100000", row("1").get("DIS_DATA_FROM") + "/" + row("1").get("DIS_OPERATE_FLAG") + "/"
				+ row("1").get("DIS_BANK_ID"));
		mvc.perform(form("/saveDataWrite.ajax", add)).andExpect(jsonPath("$.msg").value("该数据已经存在，请修改主键"));
	}

	private MockHttpServletRequestBuilder delete(String templateId, String from, String currStep, String a) {
		// pkObject lists all three key columns, and fromStepId lists both fill and audit.
		return post("/deleteSingleData.ajax").param("f", "*.DIS0401").contentType(MediaType.APPLICATION_JSON)
				.content("{\"templateId\":\"" + templateId + "\",\"flowId\":\"" + flowId + "\",\"ssId\":\"DIS\",\"stepId\":\"fill\","
						+ "\"fromStepId\":\"fill,audit\",\"DIS_DATA_FROM\":\"" + from + "\",\"DIS_CURR_STEP\":\"" + currStep + "\","
						+ "\"pkObject\":{\"A\":\"" + a + "\",\"DIS_DATA_DATE\":\"2026-11-30\",\"DIS_BANK_ID\":\"100000\"}}");
	}

	@Test
	public void deleteRemovesUserRowAndFlagsEtlRowThroughFlow() throws Exception {
		row("1", "100000", "fill", "USER");
		row("2", "100000", "audit", "ETL");
		// A USER row is removed from the table.
		mvc.perform(delete(id, "USER", "fill", "1")).andExpect(content().string("删除业务数据成功！"));
		assertEquals(0, jdbc.queryForList("select * from " + table + " where A='1'").size());
		// An ETL row is kept and marked D, sent back from audit to fill with status 退回, and left
		// at PASS.
		mvc.perform(delete(id, "ETL", "audit", "2")).andExpect(content().string("删除业务数据成功！"));
		Map<String, Object> r = row("2");
		assertEquals("D/PASS/fill/audit/退回", r.get("DIS_OPERATE_FLAG") + "/" + r.get("DIS_VERIFY_STATUS") + "/"
				+ r.get("DIS_CURR_STEP") + "/" + r.get("DIS_PRE_STEP") + "/" + r.get("DIS_FLOW_STATUS"));
		// With DELETEABLE set to N the delete is refused and row 3 stays.
		jdbc.update("update dis_template_info set DELETEABLE='N' where TEMPLATE_ID=?", id);
		row("3", "100000", "fill", "USER");
		mvc.perform(delete(id, "USER", "fill", "3")).andExpect(content().string("该模板不允许删除源数据！"));
		assertEquals(1, jdbc.queryForList("select * from " + table + " where A='3'").size());
	}

	@Test
	public void singleVerifySavesNewThenExistingRecordAndVerifies() throws Exception {
		// Without a dataKey the record is created and then verified, and AMT 5000 gives NOPASS.
		mvc.perform(form("/disExtSingleVerify.ajax", "templateId", id, "dataDate", "2026-11-30", "bankId", "GLOBAL", "flowId",
				flowId, "stepId", "fill", "fromStepId", "fill", "A", "1", "AMT", "5000"))
				.andExpect(jsonPath("$.msg").value("校验完成！"))
				.andExpect(jsonPath("$.result.verifyState").value("NOPASS"));
		// With a dataKey the existing record is updated to AMT 10 and moved to audit. It passes,
		// and no verify errors remain for the template.
		mvc.perform(form("/disExtSingleVerify.ajax", "templateId", id, "dataDate", "2026-11-30", "bankId", "GLOBAL", "flowId",
				flowId, "stepId", "audit", "fromStepId", "fill", "dataKey", "1,2026-11-30,GLOBAL", "DIS_CURR_STEP", "fill",
				"A", "1", "AMT", "10"))
				.andExpect(jsonPath("$.msg").value("校验完成！"))
				.andExpect(jsonPath("$.result.verifyState").value("PASS"));
		Map<String, Object> r = row("1");
		assertEquals("10/2026-11-30/audit/PASS", r.get("AMT") + "/" + r.get("DIS_DATA_DATE") + "/" + r.get("DIS_CURR_STEP") + "/"
				+ r.get("DIS_VERIFY_STATUS"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from dis_verify_info where TEMPLATE_ID=?", Integer.class, id));
		// 主键值中有引号
		mvc.perform(form("/disExtSingleVerify.ajax", "templateId", id, "dataDate", "2026-11-30", "bankId", "GLOBAL", "flowId",
				flowId, "stepId", "fill", "fromStepId", "fill", "A", "O'2", "AMT", "5000"))
				.andExpect(jsonPath("$.result.verifyState").value("NOPASS"));
		assertEquals("O'2,2026-11-30,GLOBAL", jdbc.queryForObject("select DATA_KEY from dis_verify_info where TEMPLATE_ID=?",
				String.class, id));
	}
}
