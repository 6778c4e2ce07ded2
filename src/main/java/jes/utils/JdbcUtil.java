package jes.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.pub.runtime.DBType;

/**
 * SQL 拼装工具
 */
public class JdbcUtil {

	/** 过滤参数名：f.别名.列名:操作符 */
	private static final Pattern FILTER = Pattern.compile("^f\\.(\\w+)\\.(\\w+):(eq|ne|like|gt|ge|lt|le)$");

	private static final String CONDITION = "${condition}";

	/**
	 * 分页SQL
	 */
	public static String getPagingSQL(DBType dbType, String sql, int start, int limit) {
		return sql + " limit " + start + "," + limit;
	}

	/**
	 * 把请求中的过滤参数拼成条件（MyBatis 语句用）：每个值放入params的新键下，以 #{键} 引用
	 */
	public static String makeSqlCondition(Map<String, String> params, String sql) {
		List<String> conds = conditions(params, true);
		return joint(sql, conds);
	}

	/**
	 * 把请求中的过滤参数拼成条件（直接执行的SQL用），返回可继续追加条件的SQL：
	 * select * from (sql) t where 条件 and
	 */
	public static String makeSqlCondition(Map<String, String> params, String sql, boolean flag) {
		StringBuilder sb = new StringBuilder("select * from (").append(sql).append(") t where ");
		for (String c : conditions(params, false)) {
			sb.append(c).append(" and ");
		}
		return sb.toString();
	}

	private static String joint(String sql, List<String> conds) {
		String joined = String.join(" and ", conds);
		if (sql.contains(CONDITION)) {
			return sql.replace(CONDITION, conds.isEmpty() ? "" : " and " + joined);
		}
		return conds.isEmpty() ? sql : sql + " and " + joined;
	}

	private static List<String> conditions(Map<String, String> params, boolean bind) {
		List<String> conds = new ArrayList<String>();
		if (params == null) {
			return conds;
		}
		List<String> keys = new ArrayList<String>(params.keySet());
		int n = 0;
		for (String key : keys) {
			Matcher m = FILTER.matcher(key);
			String value = params.get(key);
			if (!m.matches() || StringUtil.isEmpty(value)) {
				continue;
			}
			String op = m.group(3);
			String v = "like".equals(op) ? "%" + value + "%" : value;
			String ref;
			if (bind) {
				String bindKey = "_cond" + (n++);
				params.put(bindKey, v);
				ref = "#{" + bindKey + "}";
			} else {
				ref = "'" + v.replace("'", "''") + "'";
			}
			conds.add(m.group(1) + "." + m.group(2) + " " + operator(op) + " " + ref);
		}
		return conds;
	}

	private static String operator(String op) {
		switch (op) {
		case "eq":
			return "=";
		case "ne":
			return "<>";
		case "like":
			return "like";
		case "gt":
			return ">";
		case "ge":
			return ">=";
		case "lt":
			return "<";
		default:
			return "<=";
		}
	}
}
