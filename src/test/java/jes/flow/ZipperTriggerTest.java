/*
 * Exercises the zipper trigger, which keeps for each business key a chain of versions with start
 * and end dates in a separate table. The first test wires it as an after-trigger of the pass
 * action and runs that action three times. After each run it checks which versions were opened,
 * kept, closed or marked D. The second test calls the autowired bean directly with a hand-filled
 * ActionContext. It checks the return codes when configuration is missing or switched off.
 */
package jes.flow;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import jes.ioc.s.dis.ext.DisZipperTableTrigger;
import jes.utils.DateUtil;
import jes.vine.context.ActionContext;

/**
 * 拉链表：每个业务主键一串版本（开始、结束日期），打开的版本结束于 2099-12-31
 */
public class ZipperTriggerTest extends FlowTestSupport {

	@Autowired
	private DisZipperTableTrigger zipper;

	@Test
	public void twoRunsOpenNewKeysVersionChangedRowsKeepUnchangedAndCloseDeleted() throws Exception {
		String flowId = flow(id("FZ")), t = id("TZ"), table = template(t, "DIS", "A:textfield:Y", "B:textfield");
		// Version dates depend on the run day: closed versions end today and new ones start
		// tomorrow.
		String zip = table + "_zip", today = DateUtil.getToday(), tomorrow = DateUtil.getNextOffsetDay(1, today);
		// The zipper table holds the template's A and B plus the version columns, with no date or
		// bank.
		jdbc.execute("create table " + zip + " (A VARCHAR(100), B VARCHAR(100), DIS_START_DATE VARCHAR(10),"
				+ " DIS_END_DATE VARCHAR(10), DIS_OPERATE_FLAG CHAR(1))");
		jdbc.update("insert into dis_ext_single_config (TEMPLATE_ID, ZIPPER_FLAG, ZIPPER_TABLE_NAME) values (?, 'Y', ?)", t, zip);
		// BEFORE_AFTER A makes the trigger run after each pass action.
		trigger(flowId, "pass", "A", "disZipperTableTrigger", 1);
		for (String a : new String[] { "P1", "P2", "P3" }) {
			row(table, a, "b", "audit", "USER", "A", null);
		}
		row(table, "P4", null, "audit", "USER", "A", null);
		// PX belongs to another bank and never appears among the versions.
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID) values ('PX', 'b', ?, 'OTHER')", DATE);

		// pass with an empty key list still versions every row of this bank.
		processSwitch(t, flowId, "audit", "pass", "[]").andExpect(content().string("操作成功"));
		// P4 shows no B field because concat_ws skips NULL.
		assertEquals(Arrays.asList("P1:b:" + tomorrow + ":2099-12-31", "P2:b:" + tomorrow + ":2099-12-31",
				"P3:b:" + tomorrow + ":2099-12-31", "P4:" + tomorrow + ":2099-12-31"), versions(zip));

		// 第一次运行视为在以前某日
		jdbc.update("update " + zip + " set DIS_START_DATE='2026-01-01'");
		// P1 and P4 change B, P3 is marked deleted, P2 stays as it is, and P5 is new.
		jdbc.update("update " + table + " set B='c' where A='P1'");
		jdbc.update("update " + table + " set DIS_OPERATE_FLAG='D' where A='P3'");
		jdbc.update("update " + table + " set B='n' where A='P4'");
		row(table, "P5", "b", "audit", "USER", "A", null);
		processSwitch(t, flowId, "audit", "pass", "[]").andExpect(content().string("操作成功"));
		// P1 and P4 close today and reopen tomorrow with their new B. P3's open version closes and
		// a D-flagged one opens. Unchanged P2 keeps its backdated start, and P5 opens tomorrow.
		assertEquals(Arrays.asList("P1:b:2026-01-01:" + today, "P1:c:" + tomorrow + ":2099-12-31",
				"P2:b:2026-01-01:2099-12-31", "P3:b:2026-01-01:" + today, "P3:b:" + tomorrow + ":2099-12-31:D",
				"P4:2026-01-01:" + today, "P4:n:" + tomorrow + ":2099-12-31", "P5:b:" + tomorrow + ":2099-12-31"),
				versions(zip));

		// 同一天再次运行：今天关闭的版本留着，当天生成的版本按新数据重做
		jdbc.update("update " + table + " set B='d' where A='P1'");
		// The expected chain is unchanged, except that P1's version from tomorrow now holds d, and
		// no extra version appears.
		processSwitch(t, flowId, "audit", "pass", "[]").andExpect(content().string("操作成功"));
		assertEquals(Arrays.asList("P1:b:2026-01-01:" + today, "P1:d:" + tomorrow + ":2099-12-31",
				"P2:b:2026-01-01:2099-12-31", "P3:b:2026-01-01:" + today, "P3:b:" + tomorrow + ":2099-12-31:D",
				"P4:2026-01-01:" + today, "P4:n:" + tomorrow + ":2099-12-31", "P5:b:" + tomorrow + ":2099-12-31"),
				versions(zip));
	}

	private java.util.List<String> versions(String zip) {
		// concat_ws drops NULL fields rather than leaving them empty; ordering by A and then start
		// date lists each key's versions oldest first.
		return col("select concat_ws(':', A, B, DIS_START_DATE, DIS_END_DATE, DIS_OPERATE_FLAG) from " + zip
				+ " order by A, DIS_START_DATE");
	}

	@Test
	public void withoutZipperTableNameGivesMinusOneAndWithoutFlagDoesNothing() {
		String t = id("TN");
		template(t, "DIS", "A:textfield:Y");
		ActionContext ctx = ActionContext.getInstance();
		ctx.put("reportId", t);
		ctx.put("instId", BANK);
		ctx.put("dataDate", DATE);
		// With no dis_ext_single_config row the trigger returns 0. It returns 0 again with flag N,
		// and -1 once the flag is Y but the table name is NULL.
		assertEquals(0, zipper.trigger(ctx));
		jdbc.update("insert into dis_ext_single_config (TEMPLATE_ID, ZIPPER_FLAG, ZIPPER_TABLE_NAME) values (?, 'N', 'no_table')", t);
		assertEquals(0, zipper.trigger(ctx));
		jdbc.update("update dis_ext_single_config set ZIPPER_FLAG='Y', ZIPPER_TABLE_NAME=NULL where TEMPLATE_ID=?", t);
		assertEquals(-1, zipper.trigger(ctx));
	}
}
