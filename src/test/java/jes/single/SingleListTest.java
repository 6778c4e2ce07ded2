/*
 * Checks singleSelectSoloColumnData.ajax. It covers paging by start and limit, filtering by date,
 * step and column value, f.t field filters, a template target filter, institution authority, a
 * template's own select SQL, and the GRZH system. In the reply, commonColumnListC is the number of
 * matching rows and commonColumnList is the current page.
 */
package jes.single;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import jes.DisTestSupport;

/**
 * 单表数据列表（singleSelectSoloColumnData.ajax）：各过滤条件、配置SQL的模板、GRZH体系
 */
public class SingleListTest extends DisTestSupport {

	/**
	 * Unlike the other seed helpers, this one takes the date, bank and step for each row.
	 */
	private void row(String table, String a, String b, String date, String bank, String step) {
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID, DIS_CURR_STEP) values (?, ?, ?, ?, ?)", a, b,
				date, bank, step);
	}

	/**
	 * start is always 0, so limit is the page size. With limit 1 the page holds one row while the
	 * count still covers every match.
	 */
	private MockHttpServletRequestBuilder list(String templateId, String ssId, int limit) {
		return post("/singleSelectSoloColumnData.ajax").param("f", "*.DIS0401").param("templateId", templateId)
				.param("ssId", ssId).param("start", "0").param("limit", String.valueOf(limit));
	}

	@Test
	public void listsRowsOfDateStepColumnValueAndTargetFilter() throws Exception {
		String t = template("YSL" + RUN, "DIS", "A:textfield:Y", "B:textfield");
		// ${BANK_ID} is a placeholder inside the filter. The doubled quotes are SQL escapes within
		// the string literal.
		jdbc.update("update dis_template_info set TARGET_FILTER='DIS_BANK_ID in (''GLOBAL'', ''${BANK_ID}'')' where TEMPLATE_ID=?",
				"YSL" + RUN);
		row(t, "1", "xa", "2026-11-30", "100000", "audit");
		row(t, "2", "xb", "2026-11-30", "200000", "audit"); // 目标过滤排除
		row(t, "3", "xc", "2026-10-31", "100000", "audit"); // 日期
		row(t, "4", "xd", "2026-11-30", "100000", "fill"); // 步骤
		row(t, "5", "yy", "2026-11-30", "GLOBAL", "audit"); // 列值
		row(t, "6", "xf", "2026-11-30", "GLOBAL", "audit");
		// Rows 1 and 6 remain: row 2 is removed by the target filter, row 3 by the date, row 4 by
		// the step, and row 5 by the column value. So the count is 2, while limit 1 shows one row.
		mvc.perform(list("YSL" + RUN, "DIS", 1).param("dataDate", "2026-11-30").param("stepId", "audit").param("colId", "B")
				.param("colValue", "x"))
				.andExpect(jsonPath("$.commonColumnListC").value(2))
				.andExpect(jsonPath("$.commonColumnList[*].A", Matchers.hasSize(1)));
		// The f.t.B:eq filter keeps only the row whose B is exactly xf.
		mvc.perform(list("YSL" + RUN, "DIS", 20).param("dataDate", "2026-11-30").param("stepId", "audit").param("f.t.B:eq", "xf"))
				.andExpect(jsonPath("$.commonColumnList[*].A", Matchers.contains("6")));
	}

	@Test
	public void instAuthTemplateListsOnlyBanksOfTheUser() throws Exception {
		String t = template("YSI" + RUN, "DIS", "A:textfield:Y", "B:textfield");
		// V7 inst_auth limits the list to the user's banks, so only the row of bank 100000 is
		// expected.
		jdbc.update("update dis_template_info set V7='inst_auth' where TEMPLATE_ID=?", "YSI" + RUN);
		row(t, "1", "b", "2026-11-30", "100000", "fill");
		row(t, "2", "b", "2026-11-30", "200000", "fill");
		mvc.perform(list("YSI" + RUN, "DIS", 20))
				.andExpect(jsonPath("$.commonColumnList[*].A", Matchers.contains("1")))
				.andExpect(jsonPath("$.commonColumnListC").value(1));
	}

	@Test
	public void templateWithSelectSqlPagesAndCountsItsQuery() throws Exception {
		String t = template("YSQ" + RUN, "DIS", "A:textfield:Y", "B:textfield");
		// The template's own query replaces the default select. Step and column filters still
		// apply to it, and the count is taken over the filtered query.
		jdbc.update("update dis_template_info set SELECTE_SQL=? where TEMPLATE_ID=?",
				"select A, B, DIS_CURR_STEP, DIS_DATA_DATE from " + t, "YSQ" + RUN);
		row(t, "1", "O'K", "2026-11-30", "100000", "audit");
		row(t, "2", "O'K", "2026-11-30", "100000", "audit");
		row(t, "3", "O'K", "2026-11-30", "100000", "fill");
		row(t, "4", "no", "2026-11-30", "100000", "audit");
		// The filter value contains a quote. Rows 1 and 2 match, so the count is 2, and limit 1
		// shows one O'K.
		mvc.perform(list("YSQ" + RUN, "DIS", 1).param("stepId", "audit").param("f.t.B:eq", "O'K"))
				.andExpect(jsonPath("$.commonColumnList[*].B", Matchers.contains("O'K")))
				.andExpect(jsonPath("$.commonColumnListC").value(2));
	}

	@Test
	public void grzhListsThroughTheService() throws Exception {
		// In the GRZH system the same rows are also returned under resultData.
		String t = template("YSG" + RUN, "GRZH", "A:textfield:Y", "B:textfield");
		row(t, "1", "b", "2026-11-30", "100000", "audit");
		row(t, "2", "b", "2026-11-30", "100000", "fill");
		mvc.perform(list("YSG" + RUN, "GRZH", 20).param("stepId", "audit"))
				.andExpect(jsonPath("$.resultData[*].A", Matchers.contains("1")))
				.andExpect(jsonPath("$.commonColumnList[*].A", Matchers.contains("1")))
				.andExpect(jsonPath("$.commonColumnListC").value(1));
	}
}
