package jes.ioc.dao.dis.ext;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.ext.DisExtSingleConfig;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

/**
 * 【单户任务：配置】
 */
public interface DisExtSingleConfigMapper extends DisExtSingleConfigMapperDao {
	/**
	 * 删除单户配置信息
	 * @param templateId 模板ID
	 * @return
	 */
    @Delete({
        "delete from DIS_EXT_SINGLE_CONFIG",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String templateId);

    /**
     * 插入单户配置信息(全部配置信息)
     * @param record 单户配置信息
     * @return
     */
    @Insert({
        "insert into dis_ext_single_config (TEMPLATE_ID, SINGLE_FLOW_ID, ",
        "DELETE_BUTTON_FILTER, UPDATE_BUTTON_FILTER, ",
        "ZIPPER_FLAG, ZIPPER_TABLE_NAME, ",
        "V1, V2)",
        "values (#{templateId,jdbcType=VARCHAR}, #{singleFlowId,jdbcType=VARCHAR}, ",
        "#{deleteButtonFilter,jdbcType=VARCHAR}, #{updateButtonFilter,jdbcType=VARCHAR}, ",
        "#{zipperFlag,jdbcType=CHAR}, #{zipperTableName,jdbcType=VARCHAR}, ",
        "#{v1,jdbcType=VARCHAR}, #{v2,jdbcType=VARCHAR})"
    })
    int insert(DisExtSingleConfig record);

    /**
     * 插入单户非空配置信息
     * @param record
     * @return
     */
    int insertSelective(DisExtSingleConfig record);

    /**
     * 根据模板ID查询单户配置信息
     * @param templateId 模板ID
     * @return
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "TEMPLATE_ID, SINGLE_FLOW_ID, DELETE_BUTTON_FILTER, UPDATE_BUTTON_FILTER, ZIPPER_FLAG, ",
        "ZIPPER_TABLE_NAME, V1, V2",
        "from DIS_EXT_SINGLE_CONFIG",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    DisExtSingleConfig selectByPrimaryKey(String templateId);

    /**
     * 更新非空单户配置信息
     * @param record
     * @return
     */
    int updateByPrimaryKeySelective(DisExtSingleConfig record);

    /**
     * 更新单户配置信息(全部更新)
     * @param record 单户配置信息
     * @return
     */
    @Update({
        "update DIS_EXT_SINGLE_CONFIG",
        "set SINGLE_FLOW_ID = #{singleFlowId,jdbcType=VARCHAR},",
          "DELETE_BUTTON_FILTER = #{deleteButtonFilter,jdbcType=VARCHAR},",
          "UPDATE_BUTTON_FILTER = #{updateButtonFilter,jdbcType=VARCHAR},",
          "ZIPPER_FLAG = #{zipperFlag,jdbcType=CHAR},",
          "ZIPPER_TABLE_NAME = #{zipperTableName,jdbcType=VARCHAR},",
          "V1 = #{v1,jdbcType=VARCHAR},",
          "V2 = #{v2,jdbcType=VARCHAR}",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(DisExtSingleConfig record);
    
    /**
     * 获取校验信息数量
     * @param params 参数
     * templateIds,userId;
     * @return
     */
    @Select("<script>select count(*) from dis_verify_info where TEMPLATE_ID in <foreach collection='templateIds' item='id' open='(' separator=',' close=')'>#{id}</foreach> "
    		+ "and INST_ID in (select INST_ID from jes_inst_authority where  USER_ID =#{userId})</script>")
    int getVerifyInfoCount(Map<String, Object> params);

    /**
     * 分页获取校验信息
     * @param params 参数
     * templateIds,userId;
     * @param rowBounds 分页控制
     * @return
     */
    @Select("<script>select i.*,c.TABS_VERIFY_FLAG from dis_verify_info i left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID "
    		+ "where i.TEMPLATE_ID in <foreach collection='templateIds' item='id' open='(' separator=',' close=')'>#{id}</foreach>"
    		+ " and i.INST_ID in (select INST_ID from jes_inst_authority where  USER_ID =#{userId}) "
    		+ " order by i.TEMPLATE_ID</script>")
    List<Map<String, String>> getVerifyInfoPagging(Map<String, Object> params,
    		RowBounds rowBounds);

    
    /**
     * 获取虎符校验信息数量
     * @param params 参数
     * @return
     */
    int getTigerVerifyInfoCount(Map<String, Object> params);

    /**
     * 分页获取虎符校验信息
     * @param params 参数
     * @param rowBounds 分页控制
     * @return
     */
    List<Map<String, String>> getTigerVerifyInfoPagging(RowBounds rowBounds,
    		Map<String, Object> params);
    
    
}
