/*
 * Builds SQL text for the MyBatis @SelectProvider methods: DisExtSingleConfigMapperDao uses the
 * template list and count builders, and DisFlowProMapper uses the flow task list and count
 * builders. Each method assembles a fixed statement with #{...} placeholders, passes it with the
 * params map to JdbcUtil.makeSqlCondition, and returns that result. Each list builder has a count
 * partner with the same WHERE filters, which the mappers pair with RowBounds paging.
 */
package jes.ioc.dao.dis.ext;

import java.util.Map;

import jes.utils.JdbcUtil;

public class DisExtSqlProvider {
	/**
	 * 根据ssId,bankId,deptId获取单户模板清单查询语句
	 * @param params
	 * @return
	 */
	public String getSingleTemplateList(Map<String,String> params){
		// The left joins keep templates that have no department, institution or single config row;
		// SINGLE_FLOW_ID is then null. The bank and department filters also accept a null or empty
		// owner, so with bankId B1 a template matches when OWNER_BANK is B1, null or ''.
		StringBuilder sql = new StringBuilder()
				.append("select t.*, DEPART_NAME AS OWNER_DEPT_NAME, INST_NAME AS OWNER_BANK_NAME,dc.SINGLE_FLOW_ID ")
				.append("from dis_template_info t ")
				.append("left join jes_department d on t.OWNER_DEPT=d.DEPART_ID ")
				.append(" left join jes_inst i on t.OWNER_BANK=i.INST_ID ")
				.append("left join dis_ext_single_config dc on t.TEMPLATE_ID = dc.TEMPLATE_ID ")
				.append("where t.SS_ID=#{ssId,jdbcType=VARCHAR} ")
				.append("and (t.OWNER_BANK=#{bankId,jdbcType=VARCHAR} ")
				.append("or t.OWNER_BANK is null or t.OWNER_BANK='') ")
				.append("and (t.OWNER_DEPT=#{deptId,jdbcType=VARCHAR} ")
				.append("or t.OWNER_DEPT is null or t.OWNER_DEPT='')");
		// MyBatis binds the #{ssId}, #{bankId} and #{deptId} placeholders in the returned text
		// from the same params map.
		return JdbcUtil.makeSqlCondition(params, sql.toString());
	}
	
	/**
	 * 获取模板数量
	 * @param params ssId,deptId,bankId
	 * @return
	 */
	public String selectSingleTemplateListCount(Map<String,String> params){
		// Counts from dis_template_info alone, without the list's joins, but with the same SS_ID,
		// bank and department filters.
		StringBuilder sql = new StringBuilder()
		.append("select count(*) from dis_template_info t ")
		.append("where  t.SS_ID=#{ssId,jdbcType=VARCHAR} ")
		.append("and (t.OWNER_BANK=#{bankId,jdbcType=VARCHAR} ")
		.append("or t.OWNER_BANK is null or t.OWNER_BANK='') ")
		.append("and (t.OWNER_DEPT=#{deptId,jdbcType=VARCHAR} ")
		.append("or t.OWNER_DEPT is null or t.OWNER_DEPT='')");
	// The count text goes through the same JdbcUtil.makeSqlCondition call as the list, so the list
	// and the count are built the same way.
	return JdbcUtil.makeSqlCondition(params, sql.toString());
	}

	
	/**
	 * 给监控页面提供加工任务列表查询sql条件
	 * @param params
	 * @return
	 */
	public String selectFlowTaskList(Map<String,String> params){
		// 任务状态与模板、任务实例、机构、任务模板内关联，只查未完成的任务
		return JdbcUtil.makeSqlCondition(params,
				  "SELECT VTT.TT_NAME, BI.INST_NAME, DTIS.*, DTI.*, DTI.BUFFER_TABLE_NAME AS BF_TABLE_NAME "
				+ "FROM(SELECT DTIS.TT_ID, DTIS.REPORT_ID, DTIS.DATA_DATE, DTIS.STEP_INST_ID, DTIS.STEP_ID, "
				+ "           DTIS.FLOW_ID, DTIS.VERIFY_STATUS, DTIS.WARN_STATUS, DTIS.STATUS, DTIS.INST_ID "
				+ "        FROM dis_task_inst_status DTIS "
				+ "        WHERE EXISTS "
				+ "            (SELECT 1 "
				+ "                FROM jes_inst_authority i "
				+ "                WHERE i.INST_ID = DTIS.STEP_INST_ID "
				+ "                AND i.SS_ID = #{ssId} "
				+ "                AND i.USER_ID = #{userId}) "
				+ "        AND( "
				+ "              DTIS.STEP_ID = #{stepId} "
				+ "\t\t\t\tor EXISTS (select 1 from dis_step_statistics ss "
				+ "\t\t\t\t\twhere ss.BANK_ID = DTIS.INST_ID AND ss.REPORT_ID = DTIS.REPORT_ID "
				+ "\t\t\t\t\tAND ss.DATA_DATE = DTIS.DATA_DATE and ss.FLOW_ID=DTIS.FLOW_ID"
				+ "\t\t\t\t\tand ss.STEP_ID = #{stepId} and ss.DATA_COUNT > 0)) "
				+ "        AND( "
				+ "               DTIS.FLOW_ID = #{flowId}) ${condition} ) DTIS "
				+ "JOIN dis_template_info DTI   ON DTI.TEMPLATE_ID = DTIS.REPORT_ID "
				+ "JOIN vine_task_instance vin  ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID AND vin.DATA_DATE = DTIS.DATA_DATE "
				+ "JOIN jes_inst BI             ON BI.INST_ID = DTIS.INST_ID "
				+ "JOIN vine_task_template VTT  ON VTT.TT_ID = DTIS.TT_ID "
				+ "WHERE vin.TASK_STATUS != 'finish' AND EXISTS "
				+ "    (SELECT 1 "
				+ "        FROM jes_res_authority r "
				+ "        WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID "
				+ "        AND r.SS_ID = #{ssId} "
				+ "        AND r.RES_ID = 'TEMPLATE_TPL' "
				+ "        AND r.USER_ID = #{userId}) ");
	}
	
	/**
	 * 获取加工任务数量查询sql
	 * @param params
	 * @return
	 */
	public String selectFlowTaskCount(Map<String,String> params){
		// This is the selectFlowTaskList statement with count(*) in place of the selected columns,
		// so any filter change must be made in both. The inner query keeps a task status row only
		// when the user has authority for its STEP_INST_ID under ssId, and either STEP_ID equals
		// stepId or dis_step_statistics holds a row for stepId with DATA_COUNT above 0.
		// ${condition} is pasted in as raw text, not bound, so its value must be valid SQL. The
		// outer filter drops tasks whose instance is 'finish' and needs TEMPLATE_TPL resource
		// authority.
		return JdbcUtil.makeSqlCondition(params,
				"SELECT count(*) FROM(SELECT DTIS.TT_ID, DTIS.REPORT_ID, DTIS.DATA_DATE, DTIS.STEP_INST_ID, DTIS.STEP_ID, "
				+ "           DTIS.FLOW_ID, DTIS.VERIFY_STATUS, DTIS.STATUS, DTIS.INST_ID "
				+ "        FROM dis_task_inst_status DTIS "
				+ "        WHERE EXISTS "
				+ "            (SELECT 1 "
				+ "                FROM jes_inst_authority i "
				+ "                WHERE i.INST_ID = DTIS.STEP_INST_ID "
				+ "                AND i.SS_ID = #{ssId} "
				+ "                AND i.USER_ID = #{userId}) "
				+ "        AND( "
				+ "              DTIS.STEP_ID = #{stepId} "
				+ "\t\t\t\tor EXISTS (select 1 from dis_step_statistics ss "
				+ "\t\t\t\t\twhere ss.BANK_ID = DTIS.INST_ID AND ss.REPORT_ID = DTIS.REPORT_ID "
				+ "\t\t\t\t\tAND ss.DATA_DATE = DTIS.DATA_DATE and ss.FLOW_ID=DTIS.FLOW_ID"
				+ "\t\t\t\t\tand ss.STEP_ID = #{stepId} and ss.DATA_COUNT > 0)) "
				+ "        AND( "
				+ "               DTIS.FLOW_ID = #{flowId}) ${condition} ) DTIS "
				+ "JOIN dis_template_info DTI   ON DTI.TEMPLATE_ID = DTIS.REPORT_ID "
				+ "JOIN vine_task_instance vin  ON vin.TASK_TEMPLATE_ID = DTIS.TT_ID AND vin.DATA_DATE = DTIS.DATA_DATE "
				+ "JOIN jes_inst BI             ON BI.INST_ID = DTIS.INST_ID "
				+ "JOIN vine_task_template VTT  ON VTT.TT_ID = DTIS.TT_ID "
				+ "WHERE vin.TASK_STATUS != 'finish' AND EXISTS "
				+ "    (SELECT 1 "
				+ "        FROM jes_res_authority r "
				+ "        WHERE r.RES_IMP_ID = DTI.TEMPLATE_ID "
				+ "        AND r.SS_ID = #{ssId} "
				+ "        AND r.RES_ID = 'TEMPLATE_TPL' "
				+ "        AND r.USER_ID = #{userId}) ");
	}
}
