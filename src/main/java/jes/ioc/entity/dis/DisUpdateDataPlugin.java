/*
 * Hook interface that receives the template, institution, data date and user, with either the
 * changed record or the deleted row's key values.
 */
package jes.ioc.entity.dis;

import java.util.Map;

/**
 * 业务数据修改、删除后调用的插件
 */
public interface DisUpdateDataPlugin {

	void updateDataTrigger(String templateId, String instId, String dataDate, String userId, Map<String, Object> record);

	void deleteDataTrigger(String templateId, String bankId, String dataDate, String userId, Map<String, String> pkObj);
}
