/*
 * Uploads workbooks (plain, zipped, or with extra sheets for sub-list columns) and checks where
 * their rows end up. upload() returns a thread id, and awaitLog(threadId, regex) is used to wait
 * for a matching log line and hand back the log lines. Most tests wait for DROPPED before reading
 * tables. They then assert on rows(), which lists A=B pairs, on log messages, and on tempTables()
 * being back at 0. The cases cover the opTypes, rejection on bad cells, all-or-nothing zips,
 * sub-list child tables and the asynchronous verify endpoint.
 */
package jes.io;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/**
 * 导入：文件经临时表按 opType 进入业务表；导入与异步校验在另一线程以上传者的身份执行，进度写入在线日志
 */
public class ExcelImportTest extends IoTestSupport {

	/** 日志的最后一行：删去临时表 */
	private static final String DROPPED = "^删除了临时存储空间";

	@Test
	public void exportedFileChangedAndImportedBackIsMergedIntoTheFlow() throws Exception {
		String table = ioTemplate("IM" + RUN, "A:textfield:Y", "B:textfield");
		flow("IMF" + RUN);
		row(table, "k1", "x1", "fill");
		row(table, "k2", "x2", "fill");
		// Exports the two rows, so the import reads back a file in its own layout.
		byte[] exported = mvc.perform(get("/exportSingleReport.do").session(session).param("f", "*.DIS0401")
				.param("templateId", "IM" + RUN).param("ssId", "IO")).andReturn().getResponse().getContentAsByteArray();
		Workbook wb = read(exported);
		Sheet sheet = wb.getSheetAt(0);
		// The export order of k1 and k2 is not fixed; rows 0 and 1 are headers, so k1 sits in row
		// 2 or 3.
		int k1 = "k1".equals(sheet.getRow(2).getCell(0).getStringCellValue()) ? 2 : 3;
		sheet.getRow(k1).getCell(1).setCellValue("m1");
		// Row 4 is the first free row after two headers and two data rows; k9 is a new key.
		sheet.createRow(4).createCell(0).setCellValue("k9");
		sheet.getRow(4).createCell(1).setCellValue("n9");

		// merge opType, with the trailing pair naming the flow created above.
		String threadId = upload("IM" + RUN, "im.xls", bytes(wb), "merge", "Y", "flowId", "IMF" + RUN);
		List<String> log = awaitLog(threadId, DROPPED);

		// Both exported keys count as modified, unchanged k2 included, and k9 counts as new.
		assertThat(log, hasItems(table + "修改了2条数据!!!", table + "新增了1条数据"));
		assertEquals("k1=m1,k2=x2,k9=n9", rows(table));
		// 新行进入流程的当前步骤，记上传者与其机构
		assertEquals("fill|待审核|A|USER|" + USER + "|" + BANK + "|" + TODAY, jdbc.queryForObject("select concat_ws('|',"
				+ " DIS_CURR_STEP, DIS_FLOW_STATUS, DIS_OPERATE_FLAG, DIS_DATA_FROM, DIS_CREATE_USER, DIS_BANK_ID,"
				+ " DIS_DATA_DATE) from " + table + " where A='k9'", String.class));
		// Every log line of the thread is stored under the uploader's USER id.
		assertEquals(Integer.valueOf(log.size()), jdbc.queryForObject(
				"select count(*) from jes_online_log where THREAD_ID=? and USER_ID=?", Integer.class, threadId, USER));
		assertEquals(0, tempTables());
	}

	@Test
	public void opTypesAddUpdateAndReplaceTouchTheRowsTheyName() throws Exception {
		// k3 在别的步骤；文件中间的空行不成为一行
		byte[] file = xls("S", "A|B", "列A|列B", "k1|m1", "", "k3|m3", "k9|n9");
		// 在审核步骤 replace：可删除模板中填报步骤里文件没有的行标为 D、移到审核步骤，不直接删去
		String[][] cases = { { "add", "fill", "k1=x1,k2=x2,k3=x3,k9=n9" }, { "update", "fill", "k1=m1,k2=x2,k3=x3" },
				{ "replace", "fill", "k1=m1,k3=x3,k9=n9" }, { "replace", "audit", "k1=m1,k2=x2,k3=x3,k9=n9" } };
		// Each case gets a fresh template seeded with k1 and k2 at fill and k3 at audit, so cases
		// cannot affect one another. add only inserts k9, update only changes k1, and replace at
		// fill drops k2 and adds k9; k3 keeps x3 throughout. The assertEquals message names a
		// failing case, for example replace@audit.
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			String id = "OP" + i + RUN;
			String table = ioTemplate(id, "A:textfield:Y", "B:textfield");
			row(table, "k1", "x1", "fill");
			row(table, "k2", "x2", "fill");
			row(table, "k3", "x3", "audit");
			awaitLog(upload(id, "op.xls", file, c[0], "N", "stepId", c[1]), DROPPED);
			assertEquals(c[0] + "@" + c[1], c[2], rows(table));
		}
		// The table of the last case, id OP3 plus RUN, where k2 was not removed but moved to audit
		// with flag D.
		assertEquals("audit|D", jdbc.queryForObject("select concat_ws('|', DIS_CURR_STEP, DIS_OPERATE_FLAG) from t_op3"
				+ RUN.toLowerCase() + " where A='k2'", String.class));
	}

	@Test
	public void badCellsKeepTheFileOutAndTheirMessagesGoToTheLog() throws Exception {
		String table = ioTemplate("BC" + RUN, "A:textfield:Y", "B:textfield", "N1:numberfield", "M1:numberfield",
				"K1:combo");
		// B allows 5 characters, and N1 must be an integer (VALUE_TYPE N). M1 is VALUE_TYPE M with
		// MAX_LENGTH 8 and MAX_DIGIT 2, which the log reports as at most 2 decimals and 5 integer
		// digits. K1 must be a key of dictionary D plus RUN, which holds only 01.
		jdbc.update("update dis_template_column set MAX_LENGTH=5 where TEMPLATE_ID=? and COLUMN_ID='B'", "BC" + RUN);
		jdbc.update("update dis_template_column set VALUE_TYPE='N' where TEMPLATE_ID=? and COLUMN_ID='N1'", "BC" + RUN);
		jdbc.update("update dis_template_column set VALUE_TYPE='M', MAX_LENGTH=8, MAX_DIGIT=2 where TEMPLATE_ID=?"
				+ " and COLUMN_ID='M1'", "BC" + RUN);
		jdbc.update("update dis_template_column set ITEM_TYPE_ARGUMENTS=? where TEMPLATE_ID=? and COLUMN_ID='K1'",
				"D" + RUN, "BC" + RUN);
		jdbc.update("insert into jes_dictionary (DICT_ID, ITEM_KEY, ITEM_VALUE, ITEM_ORDER) values (?, '01', '现金', 1)",
				"D" + RUN);
		row(table, "k1", "x1", "fill");
		row(table, "k2", "x2", "fill");

		// replace 不得因被拒的文件删去已有的行
		String threadId = upload("BC" + RUN, "bc.xls", xls("S", "A|B|N1|M1|K1", "-|-|-|-|-", "k1|ok|-3|12.5|[01]现金",
				"k5|toolong|1.5|1.234|09", "k6|ok|abc|123456|01"), "replace", "Y");
		List<String> log = awaitLog(threadId, DROPPED);

		// Neither existing row was replaced or removed.
		assertEquals("k1=x1,k2=x2", rows(table));
		String red = "<span style=\"color:red;\">";
		// Rows count from the header as row 1, so the k5 and k6 lines are rows 4 and 5. For k5,
		// toolong has 7 characters against 5, and 1.234 has 3 decimals against 2.
		assertThat(log, hasItems(red + "第【4】行【B】列，值【toolong】，长度为【7】，超过最大长度【5】</span>",
				red + "第【4】行【N1】列，值【1.5】，必须为整数</span>",
				red + "第【4】行【M1】列，值【1.234】，小数位数为【3】，超过最大位数【2】</span>",
				red + "第【4】行【K1】列，值【09】，字典项【D" + RUN + "】中未找到值【09】</span>",
				red + "第【5】行【N1】列，值【abc】，必须为整数</span>",
				red + "第【5】行【M1】列，值【123456】，整数位长度为【6】，超过最大长度【5】</span>"));
		// The k1 line, row 3, passes every check: -3 is an integer, 12.5 fits M1, and [01]现金 is
		// accepted for key 01.
		assertThat(log.toString(), not(containsString("第【3】行")));
		// No line starts with 数据开始执行, so loading never began.
		assertThat(log, not(hasItem(startsWith("数据开始执行"))));
		assertEquals(0, tempTables());
	}

	@Test
	public void zipLoadsEveryWorkbookOrNoneWhenOneIsBad() throws Exception {
		String table = ioTemplate("ZP" + RUN, "A:textfield:Y", "B:textfield");
		jdbc.update("update dis_template_column set MAX_LENGTH=5 where TEMPLATE_ID=? and COLUMN_ID='B'", "ZP" + RUN);
		// one and two are valid; bad breaks B's 5-character limit.
		byte[] one = xls("S", "A|B", "-|-", "z1|a");
		byte[] two = xls("S", "A|B", "-|-", "z2|b", "z3|c");
		byte[] bad = xls("S", "A|B", "-|-", "z4|toolong");

		// One bad workbook keeps the whole zip out, the valid one included.
		awaitLog(upload("ZP" + RUN, "bad.zip", zip(one, bad), "add", "Y"), DROPPED);
		assertEquals("", rows(table));
		// With both workbooks valid, all three rows go in.
		awaitLog(upload("ZP" + RUN, "two.zip", zip(one, two), "add", "Y"), DROPPED);
		assertEquals("z1=a,z2=b,z3=c", rows(table));
	}

	@Test
	public void subListSheetFillsTheChildTableUnderTheParentKey() throws Exception {
		// B is a sub-list column whose ITEM_TYPE_ARGUMENTS names the child template SS plus RUN.
		String table = ioTemplate("SP" + RUN, "A:textfield:Y", "B:sublistwinfield");
		jdbc.update("update dis_template_column set ITEM_TYPE_ARGUMENTS=? where TEMPLATE_ID=? and COLUMN_ID='B'",
				"SS" + RUN, "SP" + RUN);
		// 子模板：SUBLIST_KEY 接主表的子表列，另有 X；子表放固定的机构与日期
		jdbc.update("insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME) values (?, '子', 'IO', ?)",
				"SS" + RUN, "t_ss" + RUN);
		// The child template gets columns SUBLIST_KEY and X, with X limited to 5 characters; its
		// table is created by hand.
		column("SS" + RUN, "SUBLIST_KEY", "textfield", true, 1);
		column("SS" + RUN, "X", "textfield", true, 2);
		jdbc.update("update dis_template_column set MAX_LENGTH=5 where TEMPLATE_ID=? and COLUMN_ID='X'", "SS" + RUN);
		jdbc.execute("create table t_ss" + RUN + " (SUBLIST_KEY VARCHAR(100), X VARCHAR(100), DIS_DATA_DATE VARCHAR(10),"
				+ " DIS_BANK_ID VARCHAR(50)) DEFAULT CHARSET=utf8mb4");

		// Main sheet S, plus a sheet named after column B holding the child rows; each SUBLIST_KEY
		// matches a parent's B, so s1 appears twice under p1.
		Workbook wb = sheet(new HSSFWorkbook(), "S", "A|B", "-|-", "p1|s1", "p2|s2");
		sheet(wb, "B", "SUBLIST_KEY|X", "-|-", "s1|x11", "s2|x21", "s1|x12");
		// Waits for the DROPPED line ending in _b] rather than the first DROPPED line.
		List<String> log = awaitLog(upload("SP" + RUN, "sub.xls", bytes(wb), "add", "Y"), DROPPED + ".*_b]$");

		assertEquals("p1=s1,p2=s2", rows(table));
		assertEquals("[s1:x11, s1:x12, s2:x21]", jdbc.queryForList("select concat(SUBLIST_KEY, ':', X) from t_ss" + RUN
				+ " order by 1", String.class).toString());
		// The child sheet's load is logged under a name ending in _b, counted as 3 updated rows.
		assertThat(log, hasItem(endsWith("_b更新了3条数据")));
		assertEquals(0, tempTables());

		// 导出同样带上子表 sheet，导入可读回
		Workbook out = read(mvc.perform(get("/exportSingleReport.do").session(session).param("f", "*.DIS0401")
				.param("templateId", "SP" + RUN).param("ssId", "IO")).andReturn().getResponse().getContentAsByteArray());
		// The export adds sheet B as well; its last row index of 4 covers two header rows and
		// three child rows.
		assertEquals("SUBLIST_KEY", out.getSheet("B").getRow(0).getCell(0).getStringCellValue());
		assertEquals(4, out.getSheet("B").getLastRowNum());

		// 另一文件的父行：已有父行的子表数据留着
		Workbook next = sheet(new HSSFWorkbook(), "S", "A|B", "-|-", "p3|s3");
		sheet(next, "B", "SUBLIST_KEY|X", "-|-", "s3|x31");
		awaitLog(upload("SP" + RUN, "sub3.xls", bytes(next), "add", "Y"), DROPPED + ".*_b]$");
		// The s1 and s2 children survive a file that brings only p3.
		assertEquals("[s1:x11, s1:x12, s2:x21, s3:x31]", jdbc.queryForList("select concat(SUBLIST_KEY, ':', X) from t_ss"
				+ RUN + " order by 1", String.class).toString());

		// 子表页校验不过（X 最长 5）：整个文件不进
		Workbook bad = sheet(new HSSFWorkbook(), "S", "A|B", "-|-", "p4|s4");
		sheet(bad, "B", "SUBLIST_KEY|X", "-|-", "s4|toolong");
		List<String> badLog = awaitLog(upload("SP" + RUN, "bad.xls", bytes(bad), "add", "Y"), "_b]");
		// p4 stays out of the main table; the log goes into the failure message.
		assertEquals(badLog.toString(), "p1=s1,p2=s2,p3=s3", rows(table));
	}

	@Test
	public void eachSubListSheetGoesOnlyToItsOwnChildTable() throws Exception {
		String table = ioTemplate("SM" + RUN, "A:textfield:Y", "B:sublistwinfield", "C:sublistwinfield");
		// 子模板各带 DIS_ 列，列也不同
		String tb = ioTemplate("SB" + RUN, "SUBLIST_KEY:textfield", "X:textfield");
		String tc = ioTemplate("SC" + RUN, "SUBLIST_KEY:textfield", "Y:textfield");
		// concat('S', COLUMN_ID, RUN) gives SB plus RUN for B and SC plus RUN for C, the two child
		// templates.
		jdbc.update("update dis_template_column set ITEM_TYPE_ARGUMENTS=concat('S', COLUMN_ID, ?) where TEMPLATE_ID=?"
				+ " and COLUMN_ID in ('B', 'C')", RUN, "SM" + RUN);

		// B 页第一列为备注（不是模板的列），末行没有键
		Workbook wb = sheet(new HSSFWorkbook(), "S", "A|B|C", "-|-|-", "p1|s1|c1", "p2|s2|c2");
		// The last row has an empty key with X x99 and should not be stored anywhere.
		sheet(wb, "B", "备注|SUBLIST_KEY|X", "-|-|-", "n|s1|x11", "|s2|x21", "||x99");
		sheet(wb, "C", "SUBLIST_KEY|Y", "-|-", "c1|y11", "c2|y21");
		// Waits for the DROPPED line ending in _c].
		awaitLog(upload("SM" + RUN, "sm.xls", bytes(wb), "add", "Y"), DROPPED + ".*_c]$");

		// Joining each child table on its own parent column shows every child row under the right
		// parent.
		assertEquals("[p1:x11, p2:x21]", jdbc.queryForList("select concat(A, ':', X) from " + table + " join " + tb
				+ " on SUBLIST_KEY=B order by 1", String.class).toString());
		assertEquals("[p1:y11, p2:y21]", jdbc.queryForList("select concat(A, ':', Y) from " + table + " join " + tc
				+ " on SUBLIST_KEY=C order by 1", String.class).toString());
		// Two rows each: x99 was not stored, and no row of one sheet went into the other sheet's
		// table.
		assertEquals("2,2", jdbc.queryForObject("select concat((select count(*) from " + tb + "), ',', (select count(*)"
				+ " from " + tc + "))", String.class));
	}

	/**
	 * Each file becomes an entry named f0.xls, f1.xls and so on, in argument order; the archive is
	 * closed before toByteArray reads it.
	 */
	private static byte[] zip(byte[]... files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < files.length; i++) {
				zip.putNextEntry(new ZipEntry("f" + i + ".xls"));
				zip.write(files[i]);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	@Test
	public void asynVerifyAnswersAThreadIdAndLogsItsProgressAsTheSignedInUser() throws Exception {
		String table = ioTemplate("AV" + RUN, "A:textfield:Y", "B:textfield");
		row(table, "v1", "x1", "fill");

		// The response body is the thread id.
		String threadId = mvc.perform(get("/disExtAsynVerify.ajax").session(session).param("f", "*.DIS0401")
				.param("templateId", "AV" + RUN).param("dataDate", TODAY).param("stepId", "fill").param("bankId", BANK))
				.andReturn().getResponse().getContentAsString();
		// The log ends with 校验结束!, and its first line names the template and table.
		List<String> log = awaitLog(threadId, "校验结束!$");

		assertEquals("模板:模板AV" + RUN + ",表名:" + table + ",校验开始!", log.get(0));
		// Every line is stored under the signed-in USER.
		assertEquals(Integer.valueOf(log.size()), jdbc.queryForObject(
				"select count(*) from jes_online_log where THREAD_ID=? and USER_ID=?", Integer.class, threadId, USER));
	}
}
