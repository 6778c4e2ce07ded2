/*
 * Runs the JDBC work behind templates and their business data. It loads a template with its
 * ordered columns; finds, inserts, updates and deletes records by template columns; counts rows
 * per operate flag or step; and fetches dictionary renderers and extra scripts. Table names come
 * from the template or the caller and are spliced into the SQL text, while values are bound as
 * parameters. value() writes empty strings as NULL, and lookups match a blank value against both
 * NULL and ''.
 */
package jes.ioc.s.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JesScriptService;
import jes.utils.StringUtil;

/**
 * 数据模板与业务数据的公共操作
 */
@Service
public class DisCommonService {

	/** 操作标识的名称 */
	private static final Map<String, String> OPERATE_NAMES = new HashMap<String, String>();

	static {
		// Labels for the DIS_OPERATE_FLAG codes A, E and D; getRecordOperateTotal shows any other
		// code as the raw code.
		OPERATE_NAMES.put("A", "新增");
		OPERATE_NAMES.put("E", "修改");
		OPERATE_NAMES.put("D", "删除");
	}

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private DictionaryService dictionaryService;

	@Autowired
	private JesScriptService jesScriptService;

	/** 模板及其列（按显示顺序），每次返回新对象；模板不存在时为 null */
	public DisTemplateInfo getTemplate(String templateId) {
		// Maps columns such as TEMPLATE_ID onto the bean's camelCase setters by name.
		BeanPropertyRowMapper<DisTemplateInfo> infoMapper = new BeanPropertyRowMapper<DisTemplateInfo>(DisTemplateInfo.class);
		List<DisTemplateInfo> infos = jdbcTemplate.query("select * from dis_template_info where TEMPLATE_ID=?", infoMapper,
				templateId);
		// An unknown template gives null; if several rows share the id, only the first is used.
		if (infos.isEmpty()) {
			return null;
		}
		BeanPropertyRowMapper<DisTemplateColumn> colMapper = new BeanPropertyRowMapper<DisTemplateColumn>(DisTemplateColumn.class);
		// A NULL in an int column such as VIEW_ORDER or MAX_LENGTH becomes 0 instead of failing
		// the mapping.
		colMapper.setPrimitivesDefaultedForNullValue(true);
		DisTemplateInfo info = infos.get(0);
		// Sorting by VIEW_ORDER here fixes the order of every list derived from the columns,
		// business keys included.
		info.setColumnList(jdbcTemplate.query("select * from dis_template_column where TEMPLATE_ID=? order by VIEW_ORDER",
				colMapper, templateId));
		return info;
	}

	/** 与 where 中模板列的值相等的记录，没有时为 null */
	public Map<String, Object> getTmplateRecord(String tableName, List<DisTemplateColumn> columns, Map<String, ?> where) {
		StringBuilder sql = new StringBuilder("select * from ").append(tableName).append(" where 1=1");
		List<Object> args = new ArrayList<Object>();
		for (DisTemplateColumn col : columns) {
			String id = col.getColumnId();
			// A column absent from where adds no condition, and keys in where that are not
			// template columns are ignored.
			if (where.containsKey(id)) {
				Object v = where.get(id);
				// Example: where {A:"", B:"7"} builds "and (A is null or A='') and B=?" with args
				// [7].
				if (v == null || "".equals(v)) {
					// 空串按 insertDataWrite 的存法（NULL）比较
					sql.append(" and (").append(id).append(" is null or ").append(id).append("='')");
				} else {
					sql.append(" and ").append(id).append("=?");
					args.add(v);
				}
			}
		}
		// If no non-blank value was bound, the query is skipped and null is returned, so a match
		// on blank keys alone is never tried.
		if (args.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql.toString(), args.toArray());
		// Only the first matching row is returned.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** dataKey 为以逗号连接的业务主键值 */
	public Map<String, Object> getTmplateRecord(String tableName, List<DisTemplateColumn> columns, String dataKey) {
		// The limit of -1 keeps trailing empty fields: "01,," gives ["01","",""], so blank key
		// values still line up with their columns.
		String[] values = dataKey.split(",", -1);
		Map<String, Object> where = new HashMap<String, Object>();
		int i = 0;
		for (DisTemplateColumn col : columns) {
			// Values go to business-key columns in column order. Extra values are dropped, and
			// keys left without a value stay out of where.
			if (col.businessKey() && i < values.length) {
				where.put(col.getColumnId(), values[i++]);
			}
		}
		return getTmplateRecord(tableName, columns, where);
	}

	/** 插入一条记录：data 中有值的模板列 */
	public int insertDataWrite(String tableName, Map<String, Object> data, List<DisTemplateColumn> cols) {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		List<String> done = new ArrayList<String>();
		for (DisTemplateColumn col : cols) {
			String id = col.getColumnId();
			// done skips a column id listed twice in cols, which would otherwise repeat it in the
			// insert column list.
			if (data.containsKey(id) && !done.contains(id)) {
				done.add(id);
				names.append(",").append(id);
				marks.append(",?");
				args.add(value(data.get(id)));
			}
		}
		// Requires at least one template column to be present in data; otherwise substring(1) on
		// the empty name list throws.
		return jdbcTemplate.update("insert into " + tableName + " (" + names.substring(1) + ") values ("
				+ marks.substring(1) + ")", args.toArray());
	}

	/** 按业务主键更新记录中有值的非主键物理列 */
	public int saveUpdateDataWrite(String templateId, Map<String, Object> record) {
		DisTemplateInfo info = getTemplate(templateId);
		StringBuilder set = new StringBuilder();
		StringBuilder where = new StringBuilder();
		List<Object> setArgs = new ArrayList<Object>();
		List<Object> whereArgs = new ArrayList<Object>();
		for (DisTemplateColumn col : info.getPhysColumns()) {
			String id = col.getColumnId();
			// Key columns always enter the where clause, even when the record lacks them. A
			// missing key binds NULL, and col=NULL matches no row.
			if (col.businessKey()) {
				where.append(" and ").append(id).append("=?");
				whereArgs.add(record.get(id));
			} else if (record.containsKey(id)) {
				set.append(",").append(id).append("=?");
				setArgs.add(value(record.get(id)));
			}
		}
		// Returns 0 without running SQL when there is nothing to set or no key column.
		if (set.length() == 0 || where.length() == 0) {
			return 0;
		}
		// Set values come first and key values second, matching the placeholder order of set ...
		// where.
		setArgs.addAll(whereArgs);
		// substring(5) drops the leading " and ", so the where clause begins with the first
		// condition.
		return jdbcTemplate.update("update " + info.getBussinessTName() + " set " + set.substring(1) + " where "
				+ where.substring(5), setArgs.toArray());
	}

	/** 删除与 pkObj 各项相等的记录 */
	public int deleteBusinessData(String tableName, Map<String, String> pkObj) {
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, String> e : pkObj.entrySet()) {
			// Only keys made of word characters become column names; any other key is skipped
			// entirely rather than matched.
			if (!e.getKey().matches("\\w+")) {
				continue;
			}
			// A null value is matched with "is null", because =? bound to NULL never matches.
			if (e.getValue() == null) {
				where.append(" and ").append(e.getKey()).append(" is null");
			} else {
				where.append(" and ").append(e.getKey()).append("=?");
				args.add(e.getValue());
			}
		}
		// When no usable key remains, returns 0 instead of running a delete with no conditions.
		if (where.length() == 0) {
			return 0;
		}
		return jdbcTemplate.update("delete from " + tableName + " where " + where.substring(5), args.toArray());
	}

	/** 按操作标识统计模板数据：[{KEY, TEXT, VAL}] */
	public List<Map<String, Object>> getRecordOperateTotal(String templateId, String bankId, String dataDate) {
		DisTemplateInfo info = getTemplate(templateId);
		// KEY is back-quoted because it is a reserved word in MySQL; rows are grouped by flag for
		// this bank and data date.
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("select DIS_OPERATE_FLAG as `KEY`, count(*) as VAL from "
				+ info.getBussinessTName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=? group by DIS_OPERATE_FLAG"
				+ " order by DIS_OPERATE_FLAG", bankId, dataDate);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> m = new HashMap<String, Object>(row);
			Object key = row.get("KEY");
			// Example: row {KEY:"E", VAL:4} gets the edit label as TEXT. An unknown flag X gets
			// TEXT X, and a null flag gets an empty TEXT.
			m.put("TEXT", StringUtil.nvl(OPERATE_NAMES.get(key), key == null ? "" : key.toString()));
			result.add(m);
		}
		return result;
	}

	/** 以字典显示列值：放入 renderer（代码 -> 名称的 JSON） */
	public void getRenderer(Map<String, Object> columnParams, DisTemplateColumn column) {
		List<Map<String, Object>> items = dictionaryService.getDictListFromCache(column.getItemTypeArguments());
		// An empty dictionary leaves columnParams without a renderer entry.
		if (items.isEmpty()) {
			return;
		}
		// A HashMap does not keep the dictionary order in the JSON, unlike EditorFactory's
		// rendererMap.
		Map<Object, Object> renderer = new HashMap<Object, Object>();
		for (Map<String, Object> item : items) {
			renderer.put(item.get("key"), item.get("value"));
		}
		columnParams.put("renderer", StringUtil.jsonFromObject(renderer));
	}

	/** 模板的扩展校验脚本（jes_script：RES_ID=模板, SCRIPT_CODE=体系, SCRIPT_ATTRI=EX_VALID） */
	public String getExValidJS(String templateId, String ssId) {
		// A missing script yields an empty string instead of null.
		return StringUtil.nvl(jesScriptService.getScriptContent(templateId, ssId, "EX_VALID"), "");
	}

	/** 模板的扩展监听脚本（SCRIPT_ATTRI=EX_LISTENER） */
	public String getExListenerJS(String templateId, String ssId) {
		return StringUtil.nvl(jesScriptService.getScriptContent(templateId, ssId, "EX_LISTENER"), "");
	}

	/** 按步骤重算任务的数据统计 */
	public void updateStepStatistics(String reportId, String instId, String dataDate, String flowId) {
		DisTemplateInfo info = getTemplate(reportId);
		// Deleting first and then inserting replaces the counts for this report, bank, date and
		// flow with one row per DIS_STEP_ID found.
		jdbcTemplate.update("delete from dis_step_statistics where REPORT_ID=? and BANK_ID=? and DATA_DATE=? and FLOW_ID=?",
				reportId, instId, dataDate, flowId);
		// Example: 5 rows in step S1 and 2 in S2 give two rows with DATA_COUNT 5 and 2. Rows with
		// a null step form one row whose STEP_ID is null.
		jdbcTemplate.update("insert into dis_step_statistics (REPORT_ID, BANK_ID, DATA_DATE, FLOW_ID, STEP_ID, DATA_COUNT)"
				+ " select ?, ?, ?, ?, DIS_STEP_ID, count(*) from " + info.getBussinessTName()
				+ " where DIS_BANK_ID=? and DIS_DATA_DATE=? group by DIS_STEP_ID", reportId, instId, dataDate, flowId,
				instId, dataDate);
	}

	/** 该机构该日期的数据是否都在 stepId 步骤 */
	public boolean isOnlyStep(String reportId, String instId, String dataDate, String stepId) {
		DisTemplateInfo info = getTemplate(reportId);
		// Counts rows that are in another step or have no step; the null case is tested separately
		// because <> never matches NULL.
		Integer others = jdbcTemplate.queryForObject("select count(*) from " + info.getBussinessTName()
				+ " where DIS_BANK_ID=? and DIS_DATA_DATE=? and (DIS_STEP_ID<>? or DIS_STEP_ID is null)", Integer.class,
				instId, dataDate, stepId);
		// Also returns true when the bank and date have no rows at all.
		return others == 0;
	}

	/**
	 * Turns "" into NULL for writes; every other value, null included, passes through unchanged.
	 */
	private static Object value(Object v) {
		return "".equals(v) ? null : v;
	}
}
