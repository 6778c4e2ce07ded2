/*
 * Exports through MockMvc and reads the returned .xls back with read() to check its cells. Sheet
 * rows 0 and 1 hold column ids and labels, and data follows from row 2; the import tests feed back
 * files in this layout. One test filters template data with fs and vs parameters paired by
 * position, fs[i] matched against vs[i]. The other exports the dis_verify_info rows of a single
 * template.
 */
package jes.io;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/**
 * 导出：模板数据（按 fs/vs 过滤，导入所读的版式）与模板的校验结果
 */
public class ExcelExportTest extends IoTestSupport {

	@Test
	public void exportsTheRowsOfTheFilterInTheLayoutTheImportReads() throws Exception {
		String table = ioTemplate("EX" + RUN, "A:textfield:Y", "B:textfield");
		row(table, "e1", "x1", "fill");
		row(table, "e2", "x2", "fill");
		// e3 shares B=x2 with e2 but sits at audit, so the step filter is what must drop it.
		row(table, "e3", "x2", "audit");

		// 流程列 DIS_CURR_STEP 与模板列 B 都可过滤；不是表中列的名字被略过
		byte[] file = mvc.perform(get("/exportSingleReport.do").session(session).param("f", "*.DIS0401")
				.param("templateId", "EX" + RUN).param("ssId", "IO").param("fs", "t.DIS_CURR_STEP", "t.NO_SUCH", "B")
				.param("vs", "fill", "x", "x2"))
				.andExpect(status().isOk()).andExpect(content().contentType("application/vnd.ms-excel"))
				.andReturn().getResponse().getContentAsByteArray();

		// Rows 0 and 1 are headers and getLastRowNum is 0-based, so a value of 2 means exactly one
		// data row, e2.
		Sheet sheet = read(file).getSheetAt(0);
		assertEquals("A,B,DIS_DATA_DATE,DIS_BANK_ID", cells(sheet.getRow(0), 4));
		assertEquals("列A,列B,列DIS_DATA_DATE,列DIS_BANK_ID", cells(sheet.getRow(1), 4));
		// DIS_DATA_DATE and DIS_BANK_ID follow the template columns, filled with TODAY and BANK.
		assertEquals("e2,x2," + TODAY + "," + BANK, cells(sheet.getRow(2), 4));
		assertEquals(2, sheet.getLastRowNum());
	}

	@Test
	public void exportsTheVerifyInfoOfTheTemplate() throws Exception {
		String sql = "insert into dis_verify_info (TEMPLATE_ID, DATA_KEY, ERROR_INFO) values (?, ?, ?)";
		jdbc.update(sql, "EV" + RUN, "k1", "B 不能为空");
		jdbc.update(sql, "EV" + RUN, "k2", "B 太长");
		// Row of another template, which must stay out of the export.
		jdbc.update(sql, "EW" + RUN, "k3", "别的模板");

		byte[] file = mvc.perform(get("/singleExportVerify.do").session(session).param("f", "*.DIS0401")
				.param("templateId", "EV" + RUN).param("ssId", "IO"))
				.andExpect(status().isOk()).andExpect(content().contentType("application/vnd.ms-excel"))
				.andReturn().getResponse().getContentAsByteArray();

		Sheet sheet = read(file).getSheetAt(0);
		// Cells 4 and 5 of each data row are DATA_KEY and ERROR_INFO.
		assertEquals("TEMPLATE_ID,DATA_DATE,INST_ID,USER_ID,DATA_KEY,ERROR_INFO", cells(sheet.getRow(0), 6));
		List<String> keys = new ArrayList<String>();
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			keys.add(sheet.getRow(r).getCell(4).getStringCellValue() + ":" + sheet.getRow(r).getCell(5).getStringCellValue());
		}
		// Sorted because the export's row order is not asserted.
		keys.sort(null);
		assertEquals("[k1:B 不能为空, k2:B 太长]", keys.toString());
	}

	/**
	 * Joins the first n cells with commas, treating a missing cell as empty; cells are read only
	 * as strings.
	 */
	private static String cells(Row row, int n) {
		List<String> values = new ArrayList<String>();
		for (int c = 0; c < n; c++) {
			values.add(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
		}
		return String.join(",", values);
	}
}
