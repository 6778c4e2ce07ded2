/*
 * Gives static callers a JdbcTemplate and query-metadata helpers. Spring constructs the bean with
 * the DataSource, and the constructor stores a new template in a static field. Static users such
 * as JesConfig and LoginFilter therefore work only after this bean exists.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.stereotype.Service;

import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;

/**
 * JDBC 访问入口（静态使用）
 */
@Service
public class JdbcSupportDAO {

	private static JdbcTemplate jdbcTemplate;

	@Autowired
	public JdbcSupportDAO(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/** 设置 jes.db.type */
	public static DBType getDbType() {
		// valueOf needs the exact lowercase enum name, such as "oracle"; any other text throws
		// IllegalArgumentException.
		return DBType.valueOf(JesConfig.getSetting("jes.db.type", "mysql"));
	}

	/** 查询结果的列名 */
	public static List<String> getFieldName(String sql) throws Exception {
		SqlRowSetMetaData md = metaData(sql);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// getColumnLabel returns the alias when one is given, so "select NAME as N" yields N.
			names.add(md.getColumnLabel(i));
		}
		return names;
	}

	/** 查询结果的列别名 -> 列名 */
	public static Map<String, String> getFieldNameAndAlias(String sql) {
		SqlRowSetMetaData md = metaData(sql);
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Labels become keys and underlying column names become values; a repeated label keeps
			// only its last column.
			names.put(md.getColumnLabel(i), md.getColumnName(i));
		}
		return names;
	}

	private static SqlRowSetMetaData metaData(String sql) {
		// A subselect with 1=0 returns no rows but keeps the metadata, so sql must be a plain
		// select without a trailing semicolon.
		return jdbcTemplate.queryForRowSet("select * from (" + sql + ") f where 1=0").getMetaData();
	}

	/** 第一行第一列，没有行时为 null */
	public static String queryForString(String sql) {
		// Only the first row's single column is used, converted to String.
		List<String> list = jdbcTemplate.queryForList(sql, String.class);
		return list.isEmpty() ? null : list.get(0);
	}
}
