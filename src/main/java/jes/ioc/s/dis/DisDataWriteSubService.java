/*
 * Serves business-data forms in three ways: it flattens multi-valued form parameters, passes
 * single records to DisTigerVerifyService, and exports a template's rows as an .xls download. The
 * export filters the business table by those filter keys that are real columns, writes the main
 * sheet, then writes one sheet per sublist column. Each sublist sheet holds the sub-template rows
 * whose SUBLIST_KEY matches that column's values in the exported rows. writeSheet gives every
 * sheet the same layout.
 */
package jes.ioc.s.dis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.ext.DisTigerVerifyService;
import jes.subsystem.s.ExcelExportService;

/**
 * 业务数据的表单取值、单条校验与按模板导出
 */
@Service
public class DisDataWriteSubService {

	@Autowired
	private DisCommonService disCommonService;

	@Autowired
	@Lazy
	private DisTigerVerifyService disTigerVerifyService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 表单参数：一个值取其值，多个值以逗号连接（相同的值只取一次：调用方会再 add 已有的参数） */
	public Map<String, Object> getConvertValueMap(MultiValueMap<String, Object> formParams) {
		// A key whose value list is null or empty is still kept, mapped to null.
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, List<Object>> e : formParams.entrySet()) {
			List<Object> values = e.getValue();
			if (values == null || values.isEmpty()) {
				map.put(e.getKey(), null);
			} else if (values.size() == 1) {
				map.put(e.getKey(), values.get(0));
			} else {
				StringBuilder sb = new StringBuilder();
				// LinkedHashSet drops repeats and keeps first-seen order, so [a, b, a] becomes
				// "a,b". Values are appended via toString, so a null element appears as "null".
				for (Object v : new LinkedHashSet<Object>(values)) {
					sb.append(",").append(v);
				}
				map.put(e.getKey(), sb.substring(1));
			}
		}
		return map;
	}

	/** 单条记录校验 */
	public int singleVerify(String templateId, String instId, String dataDate, Map<String, Object> record) {
		return disTigerVerifyService.singleVerify(templateId, instId, dataDate, record);
	}

	/**
	 * 把模板数据（各列等于 filter 中的值）导出为 .xls：第0行列号，第1行列名，第2行起数据
	 */
	public void exportByToTemplate(String templateId, Map<String, String> filter, HttpServletResponse response,
			Object extra, boolean withSub) {
		DisTemplateInfo info = disCommonService.getTemplate(templateId);
		List<DisTemplateColumn> cols = info.getPhysColumns();
		StringBuilder sql = new StringBuilder("select * from ").append(info.getBussinessTName()).append(" where 1=1");
		// 过滤列须是业务表的列（含流程列 DIS_CURR_STEP 等）
		Set<String> tableCols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// A where 1=0 query returns no rows but still gives the column metadata. The
		// case-insensitive set matches filter keys however the database cases its column names.
		tableCols.addAll(Arrays.asList(jdbcTemplate
				.queryForRowSet("select * from " + info.getBussinessTName() + " where 1=0").getMetaData().getColumnNames()));
		List<Object> args = new ArrayList<Object>();
		// Keys that are not columns are ignored, so {DIS_BANK_ID=001, page=2} adds only "and
		// DIS_BANK_ID=?". Key names go into the SQL text, and values are bound as parameters.
		for (Map.Entry<String, String> e : filter.entrySet()) {
			if (tableCols.contains(e.getKey())) {
				sql.append(" and ").append(e.getKey()).append("=?");
				args.add(e.getValue());
			}
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql.toString(), args.toArray());
		// The workbook is closed after it has been written to the response. An IOException from
		// writing is rethrown unchecked.
		try (Workbook wb = new HSSFWorkbook()) {
			writeSheet(wb.createSheet(templateId), cols, rows);
			// 子表列：以列号为名的 sheet，内容为 SUBLIST_KEY 属于本表该列值的子表数据
			for (DisTemplateColumn sub : info.getSublistCols()) {
				// The sublist column's item type arguments are used as the sub-template id.
				DisTemplateInfo subInfo = disCommonService.getTemplate(sub.getItemTypeArguments());
				List<Object> keys = new ArrayList<Object>();
				// Null values are skipped. Duplicates stay in the list and only repeat in the IN
				// clause.
				for (Map<String, Object> row : rows) {
					if (row.get(sub.getColumnId()) != null) {
						keys.add(row.get(sub.getColumnId()));
					}
				}
				// An empty key list skips the query, because "in ()" is invalid SQL, and the sheet
				// then has only its two header rows. nCopies makes one placeholder per key, so
				// three keys give "in (?,?,?)".
				List<Map<String, Object>> subRows = keys.isEmpty() ? new ArrayList<Map<String, Object>>()
						: jdbcTemplate.queryForList("select * from " + subInfo.getBussinessTName() + " where SUBLIST_KEY in ("
								+ String.join(",", Collections.nCopies(keys.size(), "?")) + ")", keys.toArray());
				writeSheet(wb.createSheet(sub.getColumnId()), subInfo.getPhysColumns(), subRows);
			}
			// The download is named after the template, with .xls added by writeXls when missing.
			ExcelExportService.writeXls(wb, response, info.getTemplateName());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 第0行列号，第1行列名，第2行起数据 */
	private static void writeSheet(Sheet sheet, List<DisTemplateColumn> cols, List<Map<String, Object>> rows) {
		// Headers come from the template columns, not from the query result, so result columns
		// outside the template are not exported.
		Row ids = sheet.createRow(0);
		Row names = sheet.createRow(1);
		for (int c = 0; c < cols.size(); c++) {
			ids.createCell(c).setCellValue(cols.get(c).getColumnId());
			names.createCell(c).setCellValue(cols.get(c).getColNameOrId());
		}
		for (int r = 0; r < rows.size(); r++) {
			Row row = sheet.createRow(r + 2);
			for (int c = 0; c < cols.size(); c++) {
				// Row maps from queryForList look keys up ignoring case, so column ids match
				// whatever case the database returns.
				Object v = rows.get(r).get(cols.get(c).getColumnId());
				// A null value leaves the cell uncreated. Every other value is written as text via
				// toString, so numbers and dates become strings.
				if (v != null) {
					row.createCell(c).setCellValue(v.toString());
				}
			}
		}
	}
}
