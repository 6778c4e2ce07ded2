/*
 * Checks the scripts of the single-table pages: template configuration, audit, fill, and the fill
 * variant that takes a data date. templateWithFlow builds a template in system P<RUN> with key
 * column NAME and a combo column KIND, backed by a one-entry dictionary D<id> and bound to flow
 * F<id>. Each test asserts the view name and that the model's script contains the expected flow,
 * column, dictionary and action strings.
 */
package jes.page;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;

import jes.DisTestSupport;

/**
 * 单表页面：模板配置页、审核页与填报页的脚本带着模型中的流程、列、字典显示与动作
 */
public class SingleTablePagesTest extends DisTestSupport {

	/** 体系 P 下的模板（列 NAME 为主键，KIND 为字典下拉）及其流程 */
	private String templateWithFlow(String id) {
		template(id, "P" + RUN, "NAME:textfield:Y", "KIND:combo");
		// ITEM_TYPE_ARGUMENTS points KIND at dictionary D<id>. The next insert gives it the single
		// pair k1 to 甲类, which the audit page is expected to carry as {"k1":"甲类"}.
		jdbc.update("update dis_template_column set ITEM_TYPE_ARGUMENTS=? where TEMPLATE_ID=? and COLUMN_ID='KIND'", "D" + id, id);
		jdbc.update("insert into jes_dictionary (DICT_ID, ITEM_KEY, ITEM_VALUE, ITEM_ORDER) values (?, 'k1', '甲类', 1)", "D" + id);
		jdbc.update("insert into dis_ext_single_config (TEMPLATE_ID, SINGLE_FLOW_ID) values (?, ?)", id, flow("F" + id));
		return id;
	}

	@Test
	public void tigerConfigListsTemplatesOfSsIdWithItsFlows() throws Exception {
		String ssId = "C" + RUN;
		flow("FC" + RUN);
		// This registers FC<RUN> as the main flow of ssId. The configuration page is expected to
		// list it as ['FC<RUN>', '流程FC<RUN>'].
		jdbc.update("insert into vine_task_define (SS_ID, FLOWS, MAIN_FLAG) values (?, ?, 'Y')", ssId, "FC" + RUN);
		mvc.perform(get("/tigerConfig.do").param("f", "*.DIS0401").param("ssId", ssId))
				.andExpect(view().name("nojsp4js"))
				.andExpect(model().attribute("jsContent", allOf(containsString("var ssId = '" + ssId + "'"),
						containsString("['FC" + RUN + "', '流程FC" + RUN + "']"), containsString("getSingleTemplateList.ajax"),
						containsString("saveFlowToTemplate.ajax"), containsString("generalMenuInfo.ajax"))));
	}

	@Test
	public void auditPageShowsColumnsDictionaryAndTheStepsActions() throws Exception {
		String id = templateWithFlow("SA" + RUN);
		// The audit step is entered from fill, and the script must offer that step's back and pass
		// actions.
		mvc.perform(get("/singleTableAudit.do").param("f", "*.DIS0403").param("templateId", id).param("ssId", "P" + RUN)
				.param("stepId", "audit").param("fromStepId", "fill"))
				.andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", allOf(containsString("dataIndex: 'NAME'"),
						containsString("{\"k1\":\"甲类\"}"), containsString("doAction('back', '退回', 'N')"),
						containsString("doAction('pass', '通过', 'N')"), containsString("singleSelectSoloColumnData.ajax"),
						containsString("function showUploadWin(p)"))));
	}

	@Test
	public void fillPageShowsAddImportAndSubmit() throws Exception {
		String id = templateWithFlow("SF" + RUN);
		// No bank or date is sent, and the script is expected to fall back to bankId 'GLOBAL' and
		// dataDate '2099-12-31'.
		mvc.perform(get("/singleTableFill.do").param("f", "*.DIS0402").param("templateId", id).param("ssId", "P" + RUN)
				.param("fromStepId", "fill"))
				.andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", allOf(containsString("dataIndex: 'KIND'"),
						containsString("bankId: 'GLOBAL', dataDate: '2099-12-31'"), containsString("getSingleSoloInsertPage.ajax"),
						containsString("{text: '导入'"), containsString("doAction('submit', '提交', 'N')"))));
	}

	@Test
	public void fillSdPageShowsTheSameGrid() throws Exception {
		String id = templateWithFlow("SD" + RUN);
		// The Sd variant passes dataDate, and that value must appear in the script instead of the
		// fallback.
		mvc.perform(get("/singleTableFillSd.do").param("f", "*.DIS0402").param("templateId", id).param("ssId", "P" + RUN)
				.param("fromStepId", "fill").param("dataDate", "2024-06-30"))
				.andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", allOf(containsString("dataIndex: 'NAME'"),
						containsString("dataDate: '2024-06-30'"), containsString("doAction('submit', '提交', 'N')"))));
	}
}
