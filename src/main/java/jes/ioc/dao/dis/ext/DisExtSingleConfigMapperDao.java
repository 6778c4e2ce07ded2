package jes.ioc.dao.dis.ext;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.ext.DisExtSingleConfigEx;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * 【单户任务：配置】
 */
public interface DisExtSingleConfigMapperDao {
	/**
	 * 根据bankId,deptId,ssId获取单户模板清单(分页)
	 * @param rowBounds
	 * @param params 包括机构、部门、系统ID
	 * @return
	 */
	@SelectProvider(type=DisExtSqlProvider.class, method="getSingleTemplateList")
	@ResultMap("BaseResultMap")
	List<DisExtSingleConfigEx> getSingleTemplateList(RowBounds rowBounds, Map<String, String> params);
	
	/**
	 * 根据bankId,deptId,ssId获取单户模板数量
	 * @param params 包括机构、部门、系统ID
	 * @return
	 */
	@SelectProvider(type=DisExtSqlProvider.class, method="selectSingleTemplateListCount")
	int templateListCount(Map<String, String> params );
}
