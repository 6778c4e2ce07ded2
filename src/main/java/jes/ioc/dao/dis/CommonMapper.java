/*
 * MyBatis mapper for generic single-table queries, whose SQL CommonSqlProvider builds from the
 * params map, plus a template header lookup.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

import jes.ioc.entity.dis.DisTemplateInfo;

/**
 * 通用查询：单表数据（params.tableName 为表或子查询，f.t.列:操作符 为过滤条件）、模板信息
 */
public interface CommonMapper {

	/**
	 * RowBounds hands the offset and limit to MyBatis for paging the result.
	 */
	@SelectProvider(type = CommonSqlProvider.class, method = "soloData")
	List<Map<String, Object>> getSoloDataPagging(RowBounds rowBounds, Map<String, String> params);

	@SelectProvider(type = CommonSqlProvider.class, method = "soloDataCount")
	int getSoloDataCount(Map<String, String> params);

	/**
	 * Runs the same count SQL as getSoloDataCount, under another name.
	 */
	@SelectProvider(type = CommonSqlProvider.class, method = "soloDataCount")
	int getDataParamCount(Map<String, String> params);

	@Select("select * from dis_template_info where TEMPLATE_ID=#{templateId}")
	DisTemplateInfo getTemplateInfo(String templateId);
}
