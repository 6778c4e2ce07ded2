/*
 * Checks the task pages: the task list with its institution tree and task brief, the data list
 * window and the data edit window. task builds a template in system T<RUN> with key NAME and a
 * flow F<id>. It grants admin access to institution 100000 under system T<id>, adds a task status
 * row at step fill on 2024-06-30, and inserts one record 张三. Each test then asserts strings in the
 * returned script.
 */
package jes.page;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.http.MediaType;

import jes.DisTestSupport;

/**
 * 任务页面：任务列表（机构树、任务概要、动作）、任务数据窗口与记录窗口的脚本
 */
public class TaskPagesTest extends DisTestSupport {

	/** 体系 T 的报表 id（主键 NAME）、流程 Fid，机构 100000 于 2024-06-30 在 fill 步骤的任务与一条记录（张三） */
	private String task(String id) {
		String table = template(id, "T" + RUN, "NAME:textfield:Y");
		flow("F" + id);
		// Access is granted under "T" + id, not "T" + RUN, and the tests pass ssId "T" + id to
		// match.
		jdbc.update("insert into jes_inst_authority (INST_ID, USER_ID, SS_ID) values ('100000', 'admin', ?)", "T" + id);
		// The task TT<id> belongs to report id and flow F<id>. Both STEP_INST_ID and INST_ID are
		// 100000.
		jdbc.update("insert into dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, STEP_INST_ID, STEP_ID, FLOW_ID, INST_ID)"
				+ " values (?, ?, '2024-06-30', '100000', 'fill', ?, '100000')", "TT" + id, id, "F" + id);
		// template returns the name of the business table. DIS_CURR_STEP is left unset on this
		// row.
		jdbc.update("insert into " + table + " (NAME, DIS_DATA_DATE, DIS_BANK_ID) values ('张三', '2024-06-30', '100000')");
		return id;
	}

	@Test
	public void taskListShowsInstitutionTreeBriefTasksAndActions() throws Exception {
		String id = task("TL" + RUN);
		mvc.perform(get("/disFlowTaskList.do").param("f", "*.DIS0201").param("ssId", "T" + id).param("flowId", "F" + id)
				.param("stepId", "fill"))
				.andExpect(view().name("nojspHighcarts"))
				.andExpect(model().attribute("content", allOf(containsString("\"text\":\"总行\""),
						containsString("{REPORT_ID: '" + id + "', TEMPLATE_NAME: '模板" + id + "', TASK_COUNT: '1'}"),
						containsString("doAction('submit', '提交', 'N')"), containsString("getDisFlowTaskList.ajax"),
						containsString("disDataList.do"))));
	}

	@Test
	public void dataListShowsColumnsButtonsAndActions() throws Exception {
		String id = task("TD" + RUN);
		mvc.perform(get("/disDataList.do").param("f", "*.DIS0201").param("ssId", "T" + id).param("templateId", id)
				.param("flowId", "F" + id).param("stepId", "fill").param("e", "E").param("instId", "100000"))
				.andExpect(content().string(allOf(containsString("dataIndex: 'NAME'"), containsString("{text: '新增', itemId: 'add'"),
						containsString("{text: '删除', itemId: 'delete'"), containsString("doAction('submit', '提交', 'N')"),
						containsString("function showUploadWin(p)"), containsString("function showMemoWin("))));
	}

	@Test
	public void dataEditShowsTheRecordAndSaves() throws Exception {
		String id = task("TE" + RUN);
		// The JSON body carries the record's key columns. The expected dataKey
		// "张三,2024-06-30,100000" is NAME, date and bank joined by commas.
		mvc.perform(post("/disDataEdit.do").param("f", "*.DIS0201").param("ssId", "T" + id).param("templateId", id)
				.param("flowId", "F" + id).param("stepId", "fill").param("e", "E").contentType(MediaType.APPLICATION_JSON)
				.content("{\"NAME\":\"张三\",\"DIS_DATA_DATE\":\"2024-06-30\",\"DIS_BANK_ID\":\"100000\"}"))
				.andExpect(content().string(allOf(containsString("name: 'NAME', fieldLabel: '列NAME', value: \"张三\""),
						containsString("dataKey: '张三,2024-06-30,100000'"), containsString("saveDisData.ajax"),
						containsString("doAction('submit', '提交', 'N')"))));
	}
}
