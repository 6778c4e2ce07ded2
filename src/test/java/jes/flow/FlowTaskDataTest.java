/*
 * Drives the task-flow page endpoints (f=*.DIS0201) through MockMvc against tables seeded directly
 * with jdbc: the task list, saving one row, deleting selected rows, and the record totals per
 * operation and per step. Each test creates its own flow and template under run-unique ids from
 * id(). It seeds tasks, rows or step statistics with the FlowTestSupport helpers and calls one
 * endpoint. It then checks both the JSON or text reply and the rows left in the database. The
 * private builders taskList, save and delete hold the fixed request parameters, so the tests pass
 * only what varies.
 */
package jes.flow;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Arrays;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 任务流程页面的数据：任务清单、保存、删除、统计
 */
public class FlowTaskDataTest extends FlowTestSupport {

	@Test
	public void taskListShowsVisibleUnfinishedTasksOfStepPaged() throws Exception {
		// Of the five tasks set up below, only L1 and L2 should be listed: L3 is finished, L4's
		// step sits at another institution, and L5 belongs to a template the user loses rights on.
		String flowId = flow(id("FL")), t = id("TL"), hidden = id("TLH");
		template(t, "DIS", "A:textfield:Y", "B:textfield");
		template(hidden, "DIS", "A:textfield:Y");
		task(id("L1"), t, flowId, "fill", BANK, null, "run");
		// 任务在审核步骤，但填报步骤仍有数据
		task(id("L2"), t, flowId, "audit", BANK, null, "run");
		// Positional insert in the column order REPORT_ID, BANK_ID, DATA_DATE, FLOW_ID, STEP_ID,
		// DATA_COUNT that the later queries name, giving template t a count of 2 at fill.
		jdbc.update("insert into dis_step_statistics values (?, ?, ?, ?, 'fill', 2)", t, BANK, DATE, flowId);
		task(id("L3"), t, flowId, "fill", BANK, null, "finish");
		task(id("L4"), t, flowId, "fill", "NOAUTH", null, "run");
		task(id("L5"), hidden, flowId, "fill", BANK, null, "run");
		// Runs after task(), which granted admin this template; removing the grant here is what
		// hides L5 although it is running at fill.
		jdbc.update("delete from jes_res_authority where RES_IMP_ID=?", hidden);

		// Names start with 任务WL because task() names a task 任务 plus its id, and id("L1") begins
		// with W followed by L1.
		mvc.perform(taskList(flowId, "10")).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[*].TT_ID", Matchers.containsInAnyOrder(id("L1"), id("L2"))))
				.andExpect(jsonPath("$.datas[0].TT_NAME", Matchers.startsWith("任务WL")))
				.andExpect(jsonPath("$.datas[0].INST_NAME").value("总行"));
		// Limit 1 pages the same two tasks: total still counts both while datas carries only one.
		mvc.perform(taskList(flowId, "1")).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas.length()").value(1));
		// The f.DTIS.TT_ID:eq parameter filters on task id and narrows the total as well as the
		// rows.
		mvc.perform(taskList(flowId, "10").param("f.DTIS.TT_ID:eq", id("L2"))).andExpect(jsonPath("$.total").value(1))
				.andExpect(jsonPath("$.datas[0].TT_ID").value(id("L2")));
	}

	/**
	 * Always asks for the fill step of DIS starting at the first row; limit is passed as text and
	 * sets the page size.
	 */
	private MockHttpServletRequestBuilder taskList(String flowId, String limit) {
		return get("/getDisFlowTaskList.ajax").param("f", "*.DIS0201").param("start", "0").param("limit", limit)
				.param("ssId", "DIS").param("flowId", flowId).param("stepId", "fill");
	}

	@Test
	public void saveAddsToStepRefusesDuplicateKeyAndEditsWithVerifyStatus() throws Exception {
		// A carries the Y flag and serves as the key column; template() returns the business table
		// name read in the final check.
		String flowId = flow(id("FS")), t = id("TS"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		// Rule SQL with a ${COL_ID} placeholder; the verify config below ties it to column B of
		// this template, so B = 'BAD' fails verification.
		jdbc.update("insert into dis_rule (RULE_ID, DOME_SQL) values (?, ?)", id("R"), "${COL_ID} = 'BAD'");
		jdbc.update("insert into dis_verify_config (RULE_IMP_ID, TEMPLATE_ID, SS_ID, RULE_ID, COL_ID, RULE_DES)"
				+ " values (?, ?, 'DIS', ?, 'B', 'B不能为BAD')", id("V"), t, id("R"));

		// e=A adds a row; dataKey joins key, data date and bank with commas, for example K1, then
		// DATE, then BANK.
		mvc.perform(save(t, flowId, "A", "K1", "x")).andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.dataKey").value("K1," + DATE + "," + BANK))
				.andExpect(jsonPath("$.DIS_VERIFY_STATUS").value("PASS"));
		// 空值存为 NULL，仍能读回
		mvc.perform(save(t, flowId, "A", "K2", "")).andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.DIS_VERIFY_STATUS").value("PASS"));
		// Adding K1 a second time is refused with the duplicate-key message instead of overwriting
		// the first row.
		mvc.perform(save(t, flowId, "A", "K1", "y")).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("该数据已经存在，请修改主键"));
		// Only the two successful adds are counted at fill; the refused add left the count at 2.
		assertEquals(Arrays.asList("fill:2"), col("select concat(STEP_ID, ':', DATA_COUNT) from dis_step_statistics"
				+ " where REPORT_ID=? and BANK_ID=? and DATA_DATE=? and FLOW_ID=?", t, BANK, DATE, flowId));

		// e=E edits the existing K1 in place: the dataKey stays the same, and B = 'BAD' now trips
		// the rule, giving NOPASS.
		mvc.perform(save(t, flowId, "E", "K1", "BAD")).andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.dataKey").value("K1," + DATE + "," + BANK))
				.andExpect(jsonPath("$.DIS_VERIFY_STATUS").value("NOPASS"));
		// ifnull turns K2's NULL B into an empty field, hence K2::fill; K1 still shows operate
		// flag A and source USER after the edit.
		assertEquals(Arrays.asList("K1:BAD:fill:USER:A", "K2::fill:USER:A"), col("select concat_ws(':', A, ifnull(B, ''),"
				+ " DIS_STEP_ID, DIS_DATA_FROM, DIS_OPERATE_FLAG) from " + table + " order by A"));
	}

	/**
	 * e picks the mode (A for add and E for edit in these tests); a and b are the values posted
	 * for columns A and B.
	 */
	private MockHttpServletRequestBuilder save(String t, String flowId, String e, String a, String b) {
		return post("/saveDisData.ajax").param("f", "*.DIS0201").param("ssId", "DIS").param("dataDate", DATE)
				.param("instId", BANK).param("templateId", t).param("flowId", flowId).param("stepId", "fill")
				.param("e", e).param("A", a).param("B", b);
	}

	@Test
	public void deleteRefusesEtlRowsOfUndeletableTemplateAndRecountsAfterUserRows() throws Exception {
		String flowId = flow(id("FD")), t = id("TD"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		// With DELETEABLE set to N, rows whose source is ETL may not be deleted from this
		// template.
		jdbc.update("update dis_template_info set DELETEABLE='N' where TEMPLATE_ID=?", t);
		row(table, "U1", "u", "fill", "USER", "A", null);
		row(table, "U2", "u", "fill", "USER", "A", null);
		row(table, "E1", "e", "fill", "ETL", null, null);

		// 选中的行里有自动抽取的：一行也不删
		mvc.perform(delete(t, flowId, "U2", "USER", "E1", "ETL")).andExpect(content().string("该模板不允许删除自动抽取数据！"));
		// A selection holding only the ETL row is refused the same way.
		mvc.perform(delete(t, flowId, "E1", "ETL")).andExpect(content().string("该模板不允许删除自动抽取数据！"));
		// A selection of USER rows alone goes through.
		mvc.perform(delete(t, flowId, "U1", "USER")).andExpect(content().string("删除业务数据成功！"));
		assertEquals(Arrays.asList("E1", "U2"), col("select A from " + table + " order by A"));
		// No statistics row was inserted in this test, so fill:2 is the delete's own count of the
		// two rows left.
		assertEquals(Arrays.asList("fill:2"), col("select concat(STEP_ID, ':', DATA_COUNT) from dis_step_statistics"
				+ " where REPORT_ID=? and FLOW_ID=?", t, flowId));
	}

	/** 删除选中的行：aFrom 为 A 值与数据来源，依次成对 */
	private MockHttpServletRequestBuilder delete(String t, String flowId, String... aFrom) {
		// Builds a JSON array with one object per (A, source) pair, each carrying this class's
		// DATE and BANK. For example, delete(t, f, "U1", "USER") sends one object with A U1 and
		// DIS_DATA_FROM USER. It needs at least one full pair: an odd count reads past the array,
		// and an empty one fails at substring(1).
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < aFrom.length; i += 2) {
			rows.append(",{\"A\":\"").append(aFrom[i]).append("\",\"DIS_DATA_DATE\":\"").append(DATE).append("\",\"DIS_BANK_ID\":\"")
					.append(BANK).append("\",\"DIS_DATA_FROM\":\"").append(aFrom[i + 1]).append("\"}");
		}
		return post("/deleteDisDatas.ajax").param("f", "*.DIS0201").param("templateId", t).param("dataDate", DATE)
				.param("bankId", BANK).param("flowId", flowId).param("stepId", "fill").contentType(MediaType.APPLICATION_JSON)
				.content("[" + rows.substring(1) + "]");
	}

	@Test
	public void recordTotalGivesOperateTotalsThenStepCountsInFlowOrder() throws Exception {
		String flowId = flow(id("FR")), t = id("TR"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		// Operate flags: two A rows and one E row from USER, plus one ETL row with no flag, which
		// becomes the null KEY counted once.
		row(table, "R1", "x", "fill", "USER", "A", null);
		row(table, "R2", "x", "fill", "USER", "A", null);
		row(table, "R3", "x", "audit", "USER", "E", null);
		row(table, "R4", "x", "audit", "ETL", null, null);
		// Inserted end first, the reverse of the flow, so the order of the step counts in the
		// reply must come from the flow.
		for (String[] s : new String[][] { { "end", "1" }, { "audit", "2" }, { "fill", "3" } }) {
			jdbc.update("insert into dis_step_statistics values (?, ?, ?, ?, ?, ?)", t, BANK, DATE, flowId, s[0], s[1]);
		}

		// There are seven KEY entries against six VAL and TEXT entries. The '-' marker between the
		// operate totals (null 1, A 2, E 1) and the step counts (fill 3, audit 2, end 1) carries
		// neither.
		mvc.perform(get("/getRecordTotal.ajax").param("f", "*.DIS0201").param("templateId", t).param("bankId", BANK)
				.param("dataDate", DATE).param("flowId", flowId))
				.andExpect(jsonPath("$[*].KEY", Matchers.contains(null, "A", "E", "-", "fill", "audit", "end")))
				.andExpect(jsonPath("$[*].VAL", Matchers.contains(1, 2, 1, 3, 2, 1)))
				.andExpect(jsonPath("$[*].TEXT", Matchers.contains("", "新增", "修改", "填报", "审核", "结束")));
	}
}
