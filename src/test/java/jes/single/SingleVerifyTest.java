/*
 * Checks disExtVerify.ajax and the verify-result lists. It covers column scripts, dictionary regex
 * checks, SQL rules, the template target filter and a verify procedure, and it checks that
 * sub-table rows are verified with their parent. maxRule registers one rule, YMAX<RUN>, that flags
 * a column over 1000 and binds it to a template column. errors reads the stored messages for one
 * data key, sorted by column.
 */
package jes.single;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.hamcrest.Matchers;
import org.junit.Test;

import jes.DisTestSupport;

/**
 * 模板校验（列公式、正则、规则、目标过滤）与校验结果列表（含子表）
 */
public class SingleVerifyTest extends DisTestSupport {

	/** 规则：列值超过1000 */
	private void maxRule(String templateId, String colId) {
		// on duplicate key makes a second call in the same run keep the existing rule instead of
		// failing.
		jdbc.update("insert into dis_rule (RULE_ID, DOME_SQL) values (?, ?) on duplicate key update DOME_SQL=DOME_SQL", "YMAX" + RUN,
				"CAST(${COL_ID} AS DECIMAL(20,2)) > 1000 and ${FILTER_SQL}");
		// RULE_IMP_ID reuses the template id, so each template takes one binding. RULE_DES becomes
		// the error text, for example AMT超限.
		jdbc.update("insert into dis_verify_config (RULE_IMP_ID, TEMPLATE_ID, SS_ID, RULE_ID, COL_ID, RULE_DES)"
				+ " values (?, ?, 'DIS', ?, ?, ?)", templateId, templateId, "YMAX" + RUN, colId, colId + "超限");
	}

	private String errors(String templateId, String dataKey) {
		return String.join(";", jdbc.queryForList("select concat(COLUMN_ID, ':', ERROR_INFO) from dis_verify_info"
				+ " where TEMPLATE_ID=? and DATA_KEY=? order by COLUMN_ID", String.class, templateId, dataKey));
	}

	@Test
	public void verifyRunsColumnScriptsRegexRulesAndTargetFilter() throws Exception {
		String id = "YV" + RUN;
		String t = template(id, "DIS", "A:textfield:Y", "NAME:textfield", "PHONE:textfield", "AMT:numberfield");
		// The script returns a message when NAME is null or empty. Its {0} is expected to become
		// the column label, giving 列NAME不能为空.
		jdbc.update("update dis_template_column set VERIFY_SCRIPT=? where TEMPLATE_ID=? and COLUMN_ID='NAME'",
				"NAME == null || NAME == '' ? '{0}不能为空' : null", id);
		// This is a regex check in dictionary DIS_VALIDATION, which the PHONE column references
		// through VERIFY_TYPE. Its ITEM_VALUE 手机号 starts the expected message 手机号不正确！.
		jdbc.update("insert into jes_dictionary (DICT_ID, ITEM_KEY, ITEM_VALUE, V1, V2) values ('DIS_VALIDATION', ?, '手机号', 'regex', '1[0-9]{10}')",
				"YMOB" + RUN);
		jdbc.update("update dis_template_column set VERIFY_TYPE=? where TEMPLATE_ID=? and COLUMN_ID='PHONE'", "YMOB" + RUN, id);
		jdbc.update("update dis_template_info set TARGET_FILTER='DIS_BANK_ID <> ''999999''', VERIFY_SP=? where TEMPLATE_ID=?",
				"YSP" + RUN, id);
		// 校验过程记下收到的参数
		jdbc.execute("create table " + t + "_sp (A1 VARCHAR(20), A2 VARCHAR(20), A3 VARCHAR(20), A4 VARCHAR(20), A5 VARCHAR(20), A6 VARCHAR(20))");
		// The procedure copies its six arguments into <t>_sp so the assertion below can read what
		// it received.
		jdbc.execute("create procedure YSP" + RUN + " (a1 VARCHAR(20), a2 VARCHAR(20), a3 VARCHAR(20), a4 VARCHAR(20), a5 VARCHAR(20),"
				+ " a6 VARCHAR(20)) insert into " + t + "_sp values (a1, a2, a3, a4, a5, a6)");
		maxRule(id, "AMT");
		String insert = "insert into " + t + " (A, NAME, PHONE, AMT, DIS_DATA_DATE, DIS_BANK_ID) values (?, ?, ?, ?, '2026-11-30', ?)";
		// Row 1 passes every check. Row 2 fails NAME, PHONE and AMT. Row 3's bank 999999 falls
		// outside the target filter. Row 4 has a null PHONE and still passes.
		jdbc.update(insert, "1", "甲", "13800000000", "5", "100000");
		jdbc.update(insert, "2", "", "123", "5000", "100000");
		jdbc.update(insert, "3", "丙", "13900000000", "5", "999999");
		jdbc.update(insert, "4", "丁", null, "5", "100000");

		mvc.perform(SingleWriteTest.form("/disExtVerify.ajax", "templateId", id, "dataDate", "2026-11-30", "stepId", "fill", "bankId", "100000"))
				.andExpect(content().string("4"));
		assertEquals("PASS,NOPASS,NOPASS,PASS", String.join(",", jdbc.queryForList("select DIS_VERIFY_STATUS from " + t + " order by A", String.class)));
		assertEquals("AMT:AMT超限;NAME:列NAME不能为空;PHONE:手机号不正确！", errors(id, "2,2026-11-30,100000"));
		// The target-filter message is stored with an empty data key and an empty COLUMN_ID, hence
		// the leading colon.
		assertEquals(":有【1】条数据不符合模板设置抽取数据过滤条件！", errors(id, ""));
		// 不分机构与日期的校验：过程收到的机构、日期与键为空
		assertEquals("-/-/admin//-/-", jdbc.queryForObject("select concat_ws('/', ifnull(A1, '-'), ifnull(A2, '-'), A3, A4,"
				+ " ifnull(A5, '-'), ifnull(A6, '-')) from " + t + "_sp", String.class));
	}

	@Test
	public void verifyInfoListsShowRecordAndSubTableErrorsWithNames() throws Exception {
		String p = "YP" + RUN, s = "YS" + RUN;
		template(p, "DIS", "PID:textfield:Y", "PAMT:numberfield", "SUB:sublistwinfield");
		// The SUB column's argument names the sub-table template s.
		jdbc.update("update dis_template_column set ITEM_TYPE_ARGUMENTS=? where TEMPLATE_ID=? and COLUMN_ID='SUB'", s, p);
		jdbc.update("update dis_template_info set V7='inst_auth' where TEMPLATE_ID=?", p);
		String st = template(s, "DIS", "LINE:textfield:Y", "AMT:numberfield");
		// SUBLIST_KEY ties line rows to the parent's SUB value. That value contains a quote.
		jdbc.execute("alter table " + st + " add SUBLIST_KEY VARCHAR(100)");
		maxRule(p, "PAMT");
		maxRule(s, "AMT");
		String line = "insert into " + st + " (LINE, AMT, SUBLIST_KEY, DIS_DATA_DATE, DIS_BANK_ID) values (?, ?, ?, '2026-11-30', '100000')";
		jdbc.update(line, "1", "5", "Y'K" + RUN);
		jdbc.update(line, "2", "5000", "Y'K" + RUN);
		mvc.perform(SingleWriteTest.form("/singleSaveSoloDataWrite.ajax", "templateId", p, "flowId", flow("F" + p), "stepId", "fill",
				"dataDate", "2026-11-30", "PID", "1", "PAMT", "5000", "SUB", "Y'K" + RUN))
				.andExpect(jsonPath("$.result.dataKey").value("1,2026-11-30,100000"));

		mvc.perform(SingleWriteTest.form("/getSingleVerifyInfoList.ajax", "templateId", p, "dataKey", "1,2026-11-30,100000", "start", "0", "limit", "20"))
				.andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[*].TEMPLATE_NAME", Matchers.containsInAnyOrder("模板" + p, "模板" + s)))
				.andExpect(jsonPath("$.datas[*].COL_NAME", Matchers.containsInAnyOrder("列PAMT", "列AMT")))
				.andExpect(jsonPath("$.datas[?(@.TEMPLATE_ID=='" + s + "')].KEY_DESC")
						.value("列LINE:[2] 列DIS_DATA_DATE:[2026-11-30] 列DIS_BANK_ID:[100000] "));
		// Without a data key, the template-wide list also holds both errors, one under each
		// template.
		mvc.perform(SingleWriteTest.form("/getVerifyInfoList.ajax", "templateId", p, "start", "0", "limit", "20"))
				.andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[*].TEMPLATE_ID", Matchers.containsInAnyOrder(p, s)));
	}
}
