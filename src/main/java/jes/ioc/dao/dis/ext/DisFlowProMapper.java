package jes.ioc.dao.dis.ext;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * 【数据交换管理平台--数据加工进度】ioc
 */
public interface DisFlowProMapper {
	/**
	 * 进度页面获取加工任务列表(简要)
	 * @return
	 */
	List<Map<String,String>> selectBriefTaskList(String ssId, String flowId, String stepId, String userId);
	
	/**
	 * 分页获取加工任务列表
	 * @param rowBounds
	 * @param params
	 * @return
	 */
	@SelectProvider(type=DisExtSqlProvider.class, method="selectFlowTaskList")
	@ResultMap("BaseResultMap")
	List<Map<String,String>> selectFlowTaskList(RowBounds rowBounds, Map<String,String> params);
	
	/**
	 * 获取加工任务数量
	 * @param params
	 * @return
	 */
	@SelectProvider(type=DisExtSqlProvider.class, method="selectFlowTaskCount")
	long selectFlowTaskCount(Map<String, String> params);
	
	/**
	 * 查询各个步骤下的数据总数
	 * @return
	 */
	@Select({
		"select STEP_ID AS STEP_KEY, DATA_COUNT AS VAL from dis_step_statistics where REPORT_ID=#{0,jdbcType=VARCHAR} ",
		"and BANK_ID=#{1,jdbcType=VARCHAR} and DATA_DATE=#{2,jdbcType=VARCHAR} and FLOW_ID=#{3,jdbcType=VARCHAR}"
	})
	List<Map<String,Object>> selectStepTotal(String reportId, String bankId, String dataDate, String flowId);
}
