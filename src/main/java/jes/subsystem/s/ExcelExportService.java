/*
 * Runs an SQL query and sends the result as an .xls attachment, with one header row of column
 * labels and one sheet row per result row. writeXls is shared with DisDataWriteSubService and
 * handles the response headers and writing.
 */
package jes.subsystem.s;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 把查询结果导出为 .xls：第一行列名，其后数据
 */
@Service
public class ExcelExportService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void export(String sql, HttpServletResponse response, String fileName) {
		List<String> cols;
		try {
			// Column labels come from select * from (sql) f, so the SQL must work as a subquery;
			// any failure is rethrown unchecked.
			cols = JdbcSupportDAO.getFieldName(sql);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
		try (Workbook wb = new HSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			Row head = sheet.createRow(0);
			// Column order is taken from the metadata, and each row value is looked up by that
			// label.
			for (int c = 0; c < cols.size(); c++) {
				head.createCell(c).setCellValue(cols.get(c));
			}
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r + 1);
				for (int c = 0; c < cols.size(); c++) {
					Object v = rows.get(r).get(cols.get(c));
					// Every column gets a cell, and null values become empty text.
					row.createCell(c).setCellValue(v == null ? "" : v.toString());
				}
			}
			writeXls(wb, response, fileName);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 以附件下载 */
	public static void writeXls(Workbook wb, HttpServletResponse response, String fileName) throws IOException {
		// For example, "report" becomes "report.xls". The name is URL-encoded for the header, so
		// non-ASCII characters are escaped and spaces become '+'.
		String name = fileName.endsWith(".xls") ? fileName : fileName + ".xls";
		response.setContentType("application/vnd.ms-excel");
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name, "UTF-8"));
		OutputStream out = response.getOutputStream();
		wb.write(out);
		// The stream is flushed but not closed here.
		out.flush();
	}
}
