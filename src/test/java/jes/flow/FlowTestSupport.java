/*
 * Shared fixtures for the task-flow tests: one institution and data date, run-unique ids, jdbc
 * inserts for business rows, tasks and action triggers, and two ways of posting a flow action to
 * /singleProcessSwitch.ajax. processSwitch sends the task page's key JSON, usually built by
 * keys(). pageSwitch reads each selected row back from the table and posts it together with the
 * single-table page's settings. col returns single-column query results as strings for compact
 * assertions.
 */
package jes.flow;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import jes.DisTestSupport;
import jes.tools.EasyMap;
import jes.utils.StringUtil;

/**
 * 任务流程（f=*.DIS0201）测试的公共数据：机构 100000（admin 有权限）、数据日期 DATE
 */
public abstract class FlowTestSupport extends DisTestSupport {

	protected static final String BANK = "100000";

	protected static final String DATE = "2026-06-30";

	/** 本包的编号：W + 前缀 + 本次运行后缀，不与其它测试类的编号相撞 */
	protected static String id(String prefix) {
		// For example, id("FL") gives W, then FL, then RUN; tests pass these to flow(), template()
		// and task() as ids.
		return "W" + prefix + RUN;
	}

	/** 业务表中一行：A 为主键，B 为值 */
	protected void row(String table, String a, String b, String step, String from, String flag, String verify) {
		// Writes DATE and BANK into every row; step goes to DIS_STEP_ID, and flag or verify may be
		// null. The table name is spliced into the SQL text, so it is expected to be a name
		// returned by template().
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID, DIS_STEP_ID, DIS_DATA_FROM, DIS_OPERATE_FLAG,"
				+ " DIS_VERIFY_STATUS) values (?, ?, ?, ?, ?, ?, ?, ?)", a, b, DATE, BANK, step, from, flag, verify);
	}

	/** 任务：任务模板与实例、任务状态（当前步骤在 stepInst 机构）、admin 的模板权限 */
	protected void task(String ttId, String templateId, String flowId, String stepId, String stepInst, String verify,
			String taskStatus) {
		// Four inserts follow. The first is a task template named 任务 plus its id, the second a
		// task instance for DATE with taskStatus. The third is the flow status row, where
		// STEP_INST_ID is stepInst while INST_ID stays BANK. The last is the admin grant on the
		// template.
		jdbc.update("insert into vine_task_template (TT_ID, TT_NAME) values (?, ?)", ttId, "任务" + ttId);
		jdbc.update("insert into vine_task_instance (TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS) values (?, ?, ?)", ttId, DATE,
				taskStatus);
		jdbc.update("insert into dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, STEP_INST_ID, STEP_ID, FLOW_ID,"
				+ " VERIFY_STATUS, INST_ID) values (?, ?, ?, ?, ?, ?, ?, ?)", ttId, templateId, DATE, stepInst, stepId, flowId,
				verify, BANK);
		// insert ignore lets several tasks share one template without the repeated grant failing
		// if the table rejects it as a duplicate.
		jdbc.update("insert ignore into jes_res_authority (RES_IMP_ID, SS_ID, RES_ID, USER_ID) values (?, 'DIS', 'TEMPLATE_TPL',"
				+ " 'admin')", templateId);
	}

	/** 动作的触发器：BEFORE_AFTER 为 B 或 A，bean 为 Spring bean 名 */
	protected void trigger(String flowId, String actionId, String beforeAfter, String bean, int order) {
		// order is stored as TRIGGER_ORDER alongside the other triggers of the same action.
		jdbc.update("insert into vine_action_trigger (FLOW_ID, ACTION_ID, BEFORE_AFTER, TRIGGER_BEAN, TRIGGER_ORDER)"
				+ " values (?, ?, ?, ?, ?)", flowId, actionId, beforeAfter, bean, order);
	}

	/** 任务页面的流程动作：请求体为选中行的主键 */
	protected ResultActions processSwitch(String templateId, String flowId, String stepId, String actionId, String pkObjs)
			throws Exception {
		// pkObjs is sent unchanged as the JSON body; "[]" selects no row.
		return mvc.perform(post("/singleProcessSwitch.ajax").param("f", "*.DIS0201").param("reportId", templateId)
				.param("instId", BANK).param("dataDate", DATE).param("flowId", flowId).param("stepId", stepId)
				.param("actionId", actionId).contentType(MediaType.APPLICATION_JSON).content(pkObjs));
	}

	/** 单表页面（singleTableAudit.js）的流程动作：选中各行的数据，加上页面的配置与任务键（模板、行的机构与日期） */
	protected ResultActions pageSwitch(String templateId, String table, String flowId, String stepId, String actionId,
			String... as) throws Exception {
		// queryForMap needs exactly one row per A value and throws otherwise. instId and dataDate
		// come from the row itself, not from BANK and DATE, and this request uses f=*.DIS0401.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String a : as) {
			Map<String, Object> r = jdbc.queryForMap("select * from " + table + " where A=?", a);
			r.putAll(new EasyMap().putValue("flowId", flowId).putValue("stepId", stepId).putValue("actionId", actionId)
					.putValue("tableName", table).putValue("memo", "").putValue("ssId", "DIS").putValue("templateId", templateId)
					.putValue("pkParams", "A = '${A}' and DIS_DATA_DATE = '${DIS_DATA_DATE}' and DIS_BANK_ID = '${DIS_BANK_ID}'")
					.putValue("reportId", templateId).putValue("instId", r.get("DIS_BANK_ID")).putValue("dataDate", r.get("DIS_DATA_DATE")));
			rows.add(r);
		}
		return mvc.perform(post("/singleProcessSwitch.ajax").param("f", "*.DIS0401").contentType(MediaType.APPLICATION_JSON)
				.content(StringUtil.jsonFromObject(rows)));
	}

	/** 主键对象的 JSON：A 值，加上本机构本日期 */
	protected static String keys(String... as) {
		// keys() with no argument gives "[]"; keys("K1", "K2") gives two objects, each holding A,
		// DIS_DATA_DATE and DIS_BANK_ID.
		StringBuilder sb = new StringBuilder();
		for (String a : as) {
			sb.append(",{\"A\":\"").append(a).append("\",\"DIS_DATA_DATE\":\"").append(DATE)
					.append("\",\"DIS_BANK_ID\":\"").append(BANK).append("\"}");
		}
		return "[" + (sb.length() == 0 ? "" : sb.substring(1)) + "]";
	}

	protected List<String> col(String sql, Object... args) {
		// Returns each result row's only column as a String, in query order.
		return jdbc.queryForList(sql, String.class, args);
	}
}
