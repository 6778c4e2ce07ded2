package jes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import jes.pub.runtime.LoginFilter;

/**
 * 测试基类：程序自己的 Spring 配置、登录替身过滤器与 MariaDB；建模板、业务表与流程的小工具
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = { "classpath:spring/applicationContext.xml", "classpath:spring/spring-mvc.xml" })
public abstract class DisTestSupport {

	/** 本次运行的唯一后缀，避免与以前的数据（及模板缓存）冲突 */
	protected static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();

	@Autowired
	protected WebApplicationContext wac;

	@Autowired
	protected JdbcTemplate jdbc;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new LoginFilter()).build();
	}

	/**
	 * 建模板及其业务表：cols 为 "列号:类型:是否主键"，另加 DIS_ 列（DisExtSingleConfigService 加上的流程列除外）
	 */
	protected String template(String templateId, String ssId, String... cols) {
		String table = ("T_" + templateId).toLowerCase();
		jdbc.update("insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, ADDNEWABLE, DELETEABLE)"
				+ " values (?, ?, ?, ?, 'Y', 'Y')", templateId, "模板" + templateId, ssId, table);
		List<String> defs = new ArrayList<String>();
		int order = 1;
		for (String c : cols) {
			String[] p = c.split(":");
			column(templateId, p[0], p[1], p.length > 2 && "Y".equals(p[2]), order++);
			defs.add(p[0] + " VARCHAR(100)");
		}
		column(templateId, "DIS_DATA_DATE", "datefield", true, order++);
		column(templateId, "DIS_BANK_ID", "textfield", true, order++);
		for (String dis : new String[] { "DIS_USER", "DIS_DATA_FROM", "DIS_OPERATE_FLAG", "DIS_EDIT_LOCK",
				"DIS_VERIFY_STATUS", "DIS_OPERATE_DATE" }) {
			column(templateId, dis, null, false, order++);
		}
		jdbc.execute("create table " + table + " (" + String.join(",", defs) + ", DIS_DATA_DATE VARCHAR(10),"
				+ " DIS_BANK_ID VARCHAR(50), DIS_USER VARCHAR(50), DIS_DATA_FROM VARCHAR(10), DIS_OPERATE_FLAG CHAR(1),"
				+ " DIS_EDIT_LOCK CHAR(1), DIS_VERIFY_STATUS VARCHAR(10), DIS_CURR_INST VARCHAR(50),"
				+ " DIS_CREATE_USER VARCHAR(50), DIS_CREATE_DATE VARCHAR(20), DIS_OPERATE_DATE VARCHAR(20),"
				+ " DIS_STEP_ID VARCHAR(50), DIS_CURR_STEP VARCHAR(50), DIS_PRE_STEP VARCHAR(50), DIS_FLOW_STATUS VARCHAR(50),"
				+ " DIS_PRE_OPT_USER VARCHAR(50), DIS_PRE_OPT_DATE VARCHAR(20), DIS_MODIFY_USER VARCHAR(50),"
				+ " DIS_MODIFY_DATE VARCHAR(20), DIS_BANK_NAME VARCHAR(200)) DEFAULT CHARSET=utf8mb4");
		return table;
	}

	protected void column(String templateId, String columnId, String itemType, boolean key, int order) {
		jdbc.update("insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, ITEM_TYPE,"
				+ " EDITABLE, DISPLAY_IN_LIST, DISPLAY_IN_CARD, VALUE_TYPE, MAX_LENGTH, VIEW_ORDER)"
				+ " values (?, ?, ?, ?, ?, ?, 'Y', 'Y', 'C', 100, ?)", templateId, columnId, "列" + columnId,
				key ? "Y" : "N", itemType, itemType == null ? "N" : "Y", order);
	}

	/** 流程：步骤 start、fill、audit、end；动作 submit（fill→audit）、back（audit→fill）、pass（audit→end） */
	protected String flow(String flowId) {
		jdbc.update("insert into vine_flow (FLOW_ID, FLOW_NAME, FIRST_STEP) values (?, ?, 'start')", flowId, "流程" + flowId);
		String[][] steps = { { "start", "开始" }, { "fill", "填报" }, { "audit", "审核" }, { "end", "结束" } };
		for (int i = 0; i < steps.length; i++) {
			jdbc.update("insert into vine_step (FLOW_ID, STEP_ID, STEP_NAME, STEP_ORDER) values (?, ?, ?, ?)", flowId,
					steps[i][0], steps[i][1], i);
		}
		String[][] actions = { { "new", "新建", "start", "fill", "填报" }, { "submit", "提交", "fill", "audit", "待审核" },
				{ "back", "退回", "audit", "fill", "退回" }, { "pass", "通过", "audit", "end", "已审核" } };
		for (int i = 0; i < actions.length; i++) {
			jdbc.update("insert into vine_action (FLOW_ID, ACTION_ID, ACTION_NAME, FROM_STEP_ID, TO_STEP_ID, STATUS_ALIAS,"
					+ " NEED_MEMO, ACTION_ORDER) values (?, ?, ?, ?, ?, ?, 'N', ?)", flowId, actions[i][0], actions[i][1],
					actions[i][2], actions[i][3], actions[i][4], i);
		}
		return flowId;
	}
}
