/*
 * Verifies the records of template-driven business tables: each check writes one row per failure
 * into dis_verify_info, and the table's DIS_VERIFY_STATUS column is then set to PASS or NOPASS.
 * verify first clears earlier results and then runs four kinds of check in order. These are
 * Java-side row scripts, column scripts, regexes and named verifier beans over a streamed query;
 * an optional stored procedure; SQL rule templates run as INSERT ... SELECT statements; and the
 * template's target filter. After these checks, verify recurses into the sub-templates named by
 * sublist columns. singleVerify runs the rule step for a single record picked out by its business
 * keys, then verifies that record's sub-templates. prepareVerifyInfo must run before expression,
 * ruleVerifyInfo and targetFilter, because it fills the column-check list and the
 * key-concatenation SQL fragment that they read.
 */
package jes.ioc.s.dis.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.dis.model.BaseVerify;
import jes.dis.mvel.engine.Engine;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.dao.dis.ext.DisExtSingleConfigMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.Rule;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

@Service
public class DisTigerVerifyService {
	private static final Logger logger = Logger.getLogger(DisTigerVerifyService.class);

	@Autowired
	private DisCommonService commonService;
	@Autowired
	private RuleMapper ruleMapper;
	@Autowired
	private DictionaryService dictionaryService;
	/**
	 * Used by expression to look up "service" verifiers by bean name and cast them to BaseVerify.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private DisExtSingleConfigMapper disExtSingleConfigMapper;
	/**
	 * Receives progress lines only when verify is given a non-empty threadId.
	 */
	@Autowired
	private OnlineLogService onlineLogService;

	/**
	 * 查询模板数据中校验通过的数量
	 *
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	public int countPass(String templateId, String bankId, String dataDate, Map<String, Object> datas) {
		// 获取对象模板
		DisTemplateInfo template = commonService.getTemplate(templateId);
		// Counts rows of the template's table (getTableName, not the business table name used
		// elsewhere) that are already PASS and whose business-key columns equal the values in
		// datas.
		String tableName = template.getTableName();
		// 拼where语句条件
		StringBuffer dkSql = new StringBuffer();
		List<Object> dkArgs = new ArrayList<Object>();
		List<String> bks = template.getBusinessKeys();
		// Each business key adds " and KEY=?", bound to String.valueOf of its value, so a key
		// absent from datas binds the text "null" and not SQL NULL.
		for (String bk : bks) {
			Object v = datas.get(bk);
			dkSql.append(" and ").append(bk).append("=?");
			dkArgs.add(String.valueOf(v));
		}
		String checkSql = new StringBuilder("select count(*) from ").append(tableName)
				.append(" where DIS_VERIFY_STATUS='PASS' ").append(dkSql.toString()).toString();
		int i = 0;
		// 校验通过的条数
		try {
			// A failure is logged and rethrown to the caller; no count is returned in that case.
			i = JdbcSupportDAO.getJdbcTemplate().queryForObject(checkSql, Integer.class, dkArgs.toArray());
			logger.debug(
					new StringBuilder("查询校验通过的条数,校验通过的条数共").append(i).append("条,具体sql为").append(checkSql).toString());
		} catch (Exception e) {
			logger.error("更新校验状态失败！", e);
			throw e;
		}
		return i;
	}

	/**
	 * 单条校验
	 *
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param datas
	 * @return
	 */
	public int singleVerify(String templateId, String bankId, String dataDate, Map<String, Object> datas) {
		// 获取对象模板
		DisTemplateInfo template = commonService.getTemplate(templateId);
		logger.debug(new StringBuilder("***************************开始执行单条校验****************************")
				.append(templateId).append(",bankId").append(bankId).append(",daraDate").append(dataDate).toString());
		// 删除校验信息表中数据
		StringBuilder deleteSql = new StringBuilder(
				"DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? and DATA_KEY=?");
		// Builds three parallel values from the business keys, in template order: dkv, the
		// comma-joined key values stored as DATA_KEY (keys A,B with values 7 and x give "7,x");
		// dkSql, " and A=? and B=?"; and dkArgs, the string values for those placeholders.
		List<String> bks = template.getBusinessKeys();
		StringBuilder dkv = new StringBuilder();
		StringBuffer dkSql = new StringBuffer();
		List<Object> dkArgs = new ArrayList<Object>();
		for (String bk : bks) {
			Object v = datas.get(bk);
			dkv.append(",").append(v);
			dkSql.append(" and ").append(bk).append("=?");
			dkArgs.add(String.valueOf(v));
		}
		// Drops the leading comma; dkv stays empty when the template has no business keys.
		if (dkv.length() > 0) {
			dkv.deleteCharAt(0);
		}
		// Removes only this record's earlier results, matched on template, bank, date and
		// DATA_KEY, so rerunning the check does not leave stale failures that would be counted
		// again.
		int i = JdbcSupportDAO.getJdbcTemplate().update(deleteSql.toString(),
				new Object[] { templateId, bankId, dataDate, dkv.toString() });
		logger.debug(new StringBuilder("删除教育信息，共").append(i).append("条，具体sql为").append(deleteSql.toString())
				.append(",").append(templateId).append("bankId").append(bankId).append("dataDate").append(dataDate)
				.append("+").append(dkv.toString()).toString());
		// 1.执行校验规则
		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID)";
		// A plain <> 'D' test is not true for NULL, so the IS NULL branch is needed to keep rows
		// that have no operate flag.
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";
		String userId = LoginManager.getLogin().getUserId();
		String tabName = template.getBussinessTName();
		// 将所有规则放入map中
		List<Rule> ruleList = ruleMapper.queryRule();
		// Rules are indexed by id; each lookup first tries "dbType.RULE_ID", so a
		// database-specific variant of a rule wins over the generic one.
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}
		int nopassCount = 0;
		String dbType = JdbcSupportDAO.getDbType().toString();
		// 执行当前模板规则
		List<Map<String, String>> vcList = ruleMapper.queryVerifyConfig(templateId, template.getSsId());
		for (Map<String, String> vcMap : vcList) {
			Rule rule = ruleMap
					.get(new StringBuilder(dbType).append(".").append(vcMap.get("RULE_ID")).toString());
			if (rule == null) {
				rule = ruleMap.get(vcMap.get("RULE_ID"));
			}
			// A config row whose rule cannot be found is logged and skipped rather than failing
			// the whole verification.
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException(new StringBuilder("模板:[").append(templateId)
						.append("]列:[").append(vcMap.get("COL_ID"))
						.append("] 的Rule设置不正确，或Rule信息定义不正确").toString()));
				continue;
			}
			// An empty FILTER_SQL is replaced in the config map itself with an always-true
			// condition before it is handed to the rule template.
			if (StringUtil.isEmpty(vcMap.get("FILTER_SQL"))) {
				vcMap.put("FILTER_SQL", " 1=1 ");
			}
			// The rule's SQL template is combined with this config row by makeTruthString, and the
			// result becomes the WHERE condition of the insert.
			String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
			// Each business-table row that meets the rule condition, the filter and the record key
			// yields one failure row; RULE_DES and COL_ID are spliced in as quoted literals. The
			// placeholder order is five select values, then bank and date for the filter, then the
			// key values, and tsqlArgs below follows that order.
			String tsql = new StringBuilder(insertVerHead).append(" SELECT ?, ?, ?, ?, ?, '")
					.append(vcMap.get("RULE_DES")).append("', '")
					.append(vcMap.get("COL_ID")).append("' FROM ").append(tabName).append(" WHERE ")
					.append(demoSql).append(" and ").append(filter).append(dkSql.toString()).toString();
			List<Object> tsqlArgs = new ArrayList<Object>(Arrays.asList(templateId, dataDate, bankId, userId, dkv.toString()));
			tsqlArgs.add(bankId);
			tsqlArgs.add(dataDate);
			tsqlArgs.addAll(dkArgs);
			// update returns the number of rows inserted, which is the number of failing rows for
			// this rule; the total is summed over all rules.
			nopassCount += JdbcSupportDAO.getJdbcTemplate().update(tsql, tsqlArgs.toArray());
			logger.debug(new StringBuilder("校验未通过的数据，条数").append(nopassCount).append("，tsql").append(tsql)
					.append("bankId").append(bankId).append("dataDate").append(dataDate).toString());
		}
		// 校验子表
		nopassCount += verifySublist(template.getSublistCols(), bankId, dataDate, null, datas);
		logger.debug(new StringBuilder("子表校验未通过的数据，条数").append(nopassCount).append("subTemplateId")
				.append(template.getSublistCols()).append("，bankId").append(bankId).append("dataDate").append(dataDate)
				.toString());
		// The record is marked NOPASS if any rule or sub-template produced a failure, otherwise
		// PASS.
		updateVerifyStatus(dkSql, tabName, nopassCount, dkArgs.toArray());
		logger.debug(new StringBuilder("校验不通过条数***********************:").append(nopassCount).toString());
		return nopassCount;
	}

	/**
	 * Binds no arguments, so it only fits a dkSql that contains no placeholders.
	 */
	private void updateVerifyStatus(StringBuffer dkSql, String tabName, int nopassCount) {
		updateVerifyStatus(dkSql, tabName, nopassCount, new Object[0]);
	}

	private void updateVerifyStatus(StringBuffer dkSql, String tabName, int nopassCount, Object... dkArgs) {
		String updateVerifyStatusSql = " ";
		// "where 1=1" lets dkSql begin with " and"; when dkSql is empty there is no other
		// condition, and the update covers the whole table.
		if (nopassCount != 0) {
			updateVerifyStatusSql = new StringBuilder("update ").append(tabName)
					.append(" set DIS_VERIFY_STATUS='NOPASS' where 1=1 ").append(dkSql.toString()).toString();
		} else {
			updateVerifyStatusSql = new StringBuilder("update ").append(tabName)
					.append(" set DIS_VERIFY_STATUS='PASS' where 1=1 ").append(dkSql.toString()).toString();
		}
		// A failed status update is logged and swallowed, so the caller still gets its count.
		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatusSql, dkArgs);
		} catch (Exception e) {
			logger.error("更新校验状态失败！", e);
		}

	}

	private int verifySublist(List<DisTemplateColumn> sublistCols, String bankId, String dataDate, String rootKey,
			Map<String, Object> datas) {
		// Returns the sum of failures reported by verify for every sub-template of every sublist
		// column.
		int count = 0;
		for (DisTemplateColumn column : sublistCols) {
			String sublistKey = null;
			// The link key for child rows comes from the V3 template filled with the parent's
			// data, or otherwise from the column's own value.
			String v3 = column.getV3();
			if (!StringUtil.isEmpty(v3)) {
				sublistKey = StringUtil.makeTruthString(v3, datas);
			} else {
				sublistKey = (String) datas.get(column.getColumnId());
			}
			// These assignments overwrite the parameters, so values taken from the row's
			// DIS_BANK_ID and DIS_DATA_DATE for the first column also serve every later column.
			if (StringUtils.isEmpty(bankId)) {
				bankId = (String) datas.get("DIS_BANK_ID");
			}
			if (StringUtils.isEmpty(dataDate)) {
				dataDate = (String) datas.get("DIS_DATA_DATE");
			}
			// Columns whose value in the parent row is empty have no children to check; the
			// sublistKey worked out above is discarded for them.
			if (StringUtil.isEmpty(datas.get(column.getColumnId()))) {
				continue;
			}
			String itemTypeArguments = column.getItemTypeArguments();
			// itemTypeArguments is a comma-separated list of sub-template ids, each trimmed, so
			// "T1, T2" verifies T1 and then T2. Once rootKey is set it is passed down unchanged,
			// so the top-level key stays the root at every deeper level. No stepId or threadId is
			// passed, so nested runs write no online log.
			if (StringUtil.isNotEmpty(itemTypeArguments)) {
				for (String templateId : itemTypeArguments.split(",")) {
					count += verify(templateId.trim(), bankId, dataDate, null, rootKey == null ? sublistKey : rootKey,
							sublistKey);
				}
			}
		}
		return count;
	}

	/**
	 * 执行某个模板的校验，若存在子表则继续校验子表，返回校验不通过的条数
	 * 
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 */
	public int verify(String templateId, String bankId, String dataDate, String stepId, String rootKey,
			String sublistKey) {
		// Delegates with a null threadId, so no online progress lines are written.
		return verify(templateId, bankId, dataDate, stepId, rootKey, sublistKey, null);
	}

	public int verify(String templateId, String bankId, String dataDate, String stepId, String rootKey,
			String sublistKey, String threadId) {
		// Results are stored per user, and the final count at the end filters on this id.
		String userId = LoginManager.getLogin().getUserId();

		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columnList = template.getDisTemplateColumn();

		insertOnlineLog(threadId,
				new StringBuilder("模板:").append(template.getTemplateName()).append(",表名:")
						.append(template.getTableName()).append(",校验开始!").toString(),
				sublistKey);

		// 1.删除之前的校验结果
		clearVerifyInfo(template, bankId, dataDate, stepId, sublistKey);
		// Runs after clearVerifyInfo, so the earlier results for this scope are already gone
		// before any check inserts new ones.
		insertOnlineLog(threadId, "清除上次校验信息!", sublistKey);

		// 2.计算校验脚本
		String rowScript = template.getVerifyScript();
		// colVerifys holds one array per column check; keyFilterSb receives the SQL expression
		// that rebuilds DATA_KEY from the key columns.
		List<Object[]> colVerifys = new ArrayList<Object[]>();
		StringBuilder keyFilterSb = new StringBuilder();
		String dbType = JdbcSupportDAO.getDbType().toString();
		// On these three database types the template's row script is replaced with the text
		// "null".
		if (dbType.equalsIgnoreCase("sqlserver") || dbType.equalsIgnoreCase("mysql")
				|| dbType.equalsIgnoreCase("db2")) {
			rowScript = "null";
		}

		// Has to precede the later steps: expression reads colVerifys, while ruleVerifyInfo and
		// targetFilter read keyFilterSb.
		prepareVerifyInfo(columnList, keyFilterSb, colVerifys, dbType);
		if (!StringUtil.isBlank(rowScript) || colVerifys.size() > 0) {
			insertOnlineLog(threadId, "行公式,列公式，正则表达式、java校验开始执行!", sublistKey);
			expression(template, bankId, dataDate, rootKey, sublistKey, userId, rowScript, colVerifys);
			insertOnlineLog(threadId, "行公式,列公式，正则表达式、java校验执行结束!", sublistKey);
		}

		// 3.执行存储过程
		String verifySp = template.getVerifySp();
		// The stored-procedure step runs only when the template names a procedure.
		if (!StringUtil.isBlank(verifySp)) {
			insertOnlineLog(threadId, "存储过程开始执行!", sublistKey);
			callVerifySp(template, bankId, dataDate, userId, rootKey, sublistKey);
			insertOnlineLog(threadId, "存储过程执行结束!", sublistKey);
		}

		// 4.执行主表校验规则
		insertOnlineLog(threadId, "校验规则开始执行!", sublistKey);
		// The rule step also sets DIS_VERIFY_STATUS for every row in scope, using all the results
		// stored so far, including those from the Java checks and the procedure.
		ruleVerifyInfo(template, bankId, dataDate, stepId, userId, rootKey, sublistKey, keyFilterSb);
		insertOnlineLog(threadId, "校验规则执行结束!", sublistKey);

		// 5.在主表校验完成之后，根据targetFilter判断是否有数据没有抽取
		if (!StringUtil.isBlank(template.getTargetFilter())) {
			// Runs after the status update, so rows it marks NOPASS keep that status.
			targetFilter(template, bankId, dataDate, stepId, userId, rootKey, sublistKey, keyFilterSb);
		}

		// 6.调用subTemplateId进行校验
		List<DisTemplateColumn> sublistCols = template.getSublistCols();
		// With sublist columns the count comes from sublistVerify, which adds this template's
		// stored failures to its children's failures.
		int count = 0;
		if (!sublistCols.isEmpty()) {
			// The log text names only the first sublist column's sub-template list.
			insertOnlineLog(threadId, new StringBuilder(sublistCols.get(0).getItemTypeArguments()).append(":子表校验开始执行!")
					.toString(), sublistKey);
			count = sublistVerify(template, bankId, dataDate, userId, rootKey, sublistKey);
			insertOnlineLog(threadId, new StringBuilder(sublistCols.get(0).getItemTypeArguments()).append(":子表校验结束!")
					.toString(), sublistKey);
		} else {
			// Each "? is null or" pair drops its condition when the value is null, which is why
			// each optional value is bound twice; USER_ID is always required.
			count = JdbcSupportDAO.getJdbcTemplate().queryForObject(
					"select count(*) from dis_verify_info where TEMPLATE_ID=? and (? is null or DATA_DATE=?) and (? is null or INST_ID=?) and USER_ID=? and (? is null or PARENT_KEY=?) and (? is null or ROOT_KEY=?)",
					new Object[] { templateId, dataDate, dataDate, bankId, bankId, userId, sublistKey, sublistKey, rootKey, rootKey }, Integer.class);
		}
		insertOnlineLog(threadId,
				new StringBuilder("模板:").append(template.getTemplateName()).append(",表名:")
						.append(template.getTableName()).append(",校验结束!").toString(),
				sublistKey);
		return count;
	}

	private void clearVerifyInfo(DisTemplateInfo template, String bankId, String dataDate, String stepId,
			String sublistKey) {
		// The default tail is an always-true condition; with the "inst_auth" setting, deletion is
		// limited to institutions granted to the current user under the template's SS_ID in
		// jes_inst_authority.
		String deleteCon = " and  1=1 ";
		String ssId = template.getSsId();
		List<Object> conArgs = new ArrayList<Object>();
		if ("inst_auth".equals(template.getV7())) {
			deleteCon = " AND INST_ID in(select INST_ID from jes_inst_authority where SS_ID =? and USER_ID = ?)";
			conArgs.add(ssId);
			conArgs.add(LoginManager.getUserId());
		}
		List<Object> deleteArgs = new ArrayList<Object>();
		// Each optional condition is added only for a non-empty value, so a null bankId clears
		// results across all institutions. USER_ID and ROOT_KEY are not filtered here.
		String deleteSql = "DELETE FROM dis_verify_info where TEMPLATE_ID= ?";
		deleteArgs.add(template.getTemplateId());
		if (StringUtils.isNotEmpty(bankId)) {
			deleteSql = new StringBuilder(deleteSql).append(" and INST_ID= ?").toString();
			deleteArgs.add(bankId);
		}
		if (StringUtils.isNotEmpty(dataDate)) {
			deleteSql = new StringBuilder(deleteSql).append(" and DATA_DATE= ?").toString();
			deleteArgs.add(dataDate);
		}
		if (StringUtils.isNotEmpty(sublistKey)) {
			deleteSql = new StringBuilder(deleteSql).append(" and PARENT_KEY= ?").toString();
			deleteArgs.add(sublistKey);
		}
		// 权限条件拼在最后，参数顺序与之对应
		deleteArgs.addAll(conArgs);
		JdbcSupportDAO.getJdbcTemplate().update(new StringBuilder(deleteSql).append(deleteCon).toString(),
				deleteArgs.toArray());
	}

	/**
	 * jdbc执行校验公式
	 * 
	 * @param template
	 * @param bankId
	 * @param dataDate
	 * @param rootKey
	 * @param sublistKey
	 * @param userId
	 * @param rowScript
	 * @param colVerifys
	 */
	private void expression(DisTemplateInfo template, String bankId, String dataDate, String rootKey, String sublistKey,
			String userId, String rowScript, List<Object[]> colVerifys) {
		// strList collects bind values in the same order that their placeholders are appended to
		// filter.
		LinkedList<String> strList = new LinkedList<String>();
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) ";
		if (StringUtils.isNotEmpty(bankId)) {
			filter = new StringBuilder(filter).append("  and DIS_BANK_ID=? ").toString();
			strList.add(bankId);
		}

		if (StringUtils.isNotEmpty(dataDate)) {
			filter = new StringBuilder(filter).append("  and DIS_DATA_DATE=? ").toString();
			strList.add(dataDate);
		}
		// rootKey is matched against the business table's SUBLIST_KEY column.
		if (StringUtils.isNotEmpty(rootKey)) {
			filter = new StringBuilder(filter).append("  and SUBLIST_KEY=?  ").toString();
			strList.add(rootKey);
		}
		Object[] object = new Object[] {};
		if (strList.size() > 0) {
			object = new Object[strList.size()];
			for (int i = 0; i < strList.size(); i++) {
				object[i] = strList.get(i);
			}
		} else {
			object = new Object[] {};
		}
		String tabName = template.getBussinessTName();
		final List<DisTemplateColumn> columnList = template.getDisTemplateColumn();

		// When the template's big-data flag passes isY, rows already marked PASS are not read
		// again.
		if (StringUtil.isY(template.getBigData())) {
			filter = new StringBuilder(filter).append(" AND (DIS_VERIFY_STATUS IS NULL OR DIS_VERIFY_STATUS <> 'PASS')")
					.toString();
		}
		String selectSql = new StringBuilder("SELECT * FROM ").append(tabName).append(" WHERE ").append(filter)
				.toString();
		// Nine columns; COLUMN_ID is left empty for row-script failures and set to the column id
		// for column checks.
		final String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, ROOT_KEY, PARENT_KEY)";
		String insertVerify = new StringBuilder(insertVerHead).append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

		if (!StringUtil.isBlank(rowScript) || colVerifys.size() > 0) {
			// 批量插入规则校验结果
			final List<Object[]> verifyResult = new ArrayList<Object[]>(5000);
			// Rows are streamed one at a time through the callback rather than loaded as a list.
			JdbcSupportDAO.getJdbcTemplate().query(selectSql, object, new RowCallbackHandler() {

				@Override
				public void processRow(ResultSet rs) throws SQLException {
					Map<String, Object> vars = new HashMap<String, Object>();
					StringBuilder dataKey = new StringBuilder();
					// 把一行数据放入vars
					for (DisTemplateColumn col : columnList) {
						String key = col.getColumnId();
						Object value = rs.getObject(key);
						vars.put(key, value);
						// 将主键字段按","拼接在一起
						if (col.businessKey()) {
							// dataKey is the comma-joined business-key values in column-list
							// order, the same format singleVerify stores as DATA_KEY.
							dataKey.append(",").append(value);
						}
					}
					// At least one business-key column is expected; with none, the builder is
					// empty and deleteCharAt(0) throws.
					dataKey.deleteCharAt(0);
					// A non-blank result from the row script is taken as an error message. Any
					// exception, including a result that is not a String, is replaced by a fixed
					// message, so one bad formula does not stop the scan.
					if (!StringUtil.isBlank(rowScript)) {
						String error = null;
						try {
							error = (String) Engine.express(rowScript, vars);
						} catch (Exception e) {
							logger.error(rowScript, e);
							error = "公式解析失败,请检查公式是否正确 ！";
						}
						if (!StringUtil.isBlank(error)) {
							// Null date, bank and key values are stored as empty strings.
							verifyResult.add(new Object[] { template.getTemplateId(),
									(dataDate == null ? "" : dataDate), (bankId == null ? "" : bankId),
									userId, dataKey.toString(), error, "", (rootKey == null ? "" : rootKey),
									(sublistKey == null ? "" : sublistKey) });
						}
					}
					// Each entry is [column, content, type], and regex entries carry a fourth
					// element, the label used in their message.
					for (Object[] info : colVerifys) {
						String error = null;
						DisTemplateColumn col = (DisTemplateColumn) info[0];
						String content = (String) info[1];
						String type = (String) info[2];
						try {
							if ("script".equals(type)) {
								error = (String) Engine.express(content, vars);
							} else if ("regex".equals(type)) {
								// matches() must cover the whole value, and empty values are
								// skipped. For example, content \d{6} and value 12345 do not
								// match, giving "<label>不正确！".
								Pattern pattern = Pattern.compile(content);
								Matcher matcher = pattern.matcher(String.valueOf(vars.get(col.getColumnId())));
								if (!StringUtil.isEmpty(vars.get(col.getColumnId())) && !matcher.matches()) {
									error = info[3] + "不正确！";
								}
							} else if ("service".equals(type)) {
								// A "service" check looks the bean up by name, and the string
								// returned by its verify call is the error, if any.
								BaseVerify bv = (BaseVerify) applicationContext.getBean(content);
								error = bv.verify(vars, col.getColumnId());
							}
						} catch (Exception e) {
							error = new StringBuilder("列[").append(col.getColumnId()).append("][")
									.append((String) info[1]).append("]解析失败,请联系管理员 ！").toString();
							logger.error(error, e);
						}
						if (!StringUtil.isBlank(error)) {
							// "{0}" in the message is replaced with the column's display name, or
							// its id.
							error = error.replaceAll("\\{0\\}", col.getColNameOrId());
							verifyResult.add(new Object[] { template.getTemplateId(),
									(dataDate == null ? "" : dataDate), (bankId == null ? "" : bankId),
									userId, dataKey.toString(), error, col.getColumnId(),
									(rootKey == null ? "" : rootKey), (sublistKey == null ? "" : sublistKey) });
						}
					}
					// Flushes a full buffer inside the callback; the remainder is written after
					// the query ends.
					if (5000 <= verifyResult.size()) {
						JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerify, verifyResult);
						verifyResult.clear();
					}
				}
			});
			// Writes the last partial batch once every row has been processed.
			if (verifyResult.size() > 0) {
				JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerify, verifyResult);
				verifyResult.clear();
			}
		}
	}

	/**
	 * 调用校验存储过程
	 * 
	 * @param template
	 * @param bankId
	 * @param dataDate
	 * @param userId
	 * @param rootKey
	 * @param sublistKey
	 */
	private void callVerifySp(DisTemplateInfo template, String bankId, String dataDate, String userId, String rootKey,
			String sublistKey) {
		// The procedure receives bank, date, user, an empty-string literal, rootKey and
		// sublistKey, in that order.
		String verifySp = template.getVerifySp();
		if (!StringUtil.isBlank(verifySp)) {
			JdbcSupportDAO.getJdbcTemplate().update(new StringBuilder("call ").append(verifySp).append("(?, ?, ?, '', ?, ?)")
					.toString(), bankId, dataDate, userId, rootKey, sublistKey);
		}
	}

	/**
	 * 校验主表
	 * 
	 * @param template
	 * @param bankId
	 * @param dataDate
	 * @param stepId
	 * @param userId
	 * @param rootKey
	 * @param sublistKey
	 * @param keyFilterSb
	 */
	private void ruleVerifyInfo(DisTemplateInfo template, String bankId, String dataDate, String stepId, String userId,
			String rootKey, String sublistKey, StringBuilder keyFilterSb) {
		String tabName = template.getBussinessTName();
		String ssId = template.getSsId();
		// keyFilter uses the alias t for the correlated status updates; the copy without "t."
		// serves the insert, whose FROM has no alias.
		String keyFilter = keyFilterSb.toString();
		String noAliasKeyFilter = keyFilter.replace("t.", "");
		// filterList binds the placeholders in filter, and existsList binds those in existsSql;
		// each list is filled in the same order as its SQL.
		LinkedList<String> filterList = new LinkedList<String>();
		LinkedList<String> existsList = new LinkedList<String>();
		String existsSql = "SELECT 1 FROM dis_verify_info WHERE TEMPLATE_ID=?  ";
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) ";
		String targetSql = "";
		String insertStr = "";
		EasyMap<String, String> paramMap = new EasyMap<String, String>();
		List<String> insertArgs = new ArrayList<String>();
		List<String> targetArgs = new ArrayList<String>();
		// Under "inst_auth", the SS_ID and user id are spliced in as literals and bankId is not
		// used as a filter; stepId then limits rows to DIS_CURR_STEP and is bound after the filter
		// values.
		if ("inst_auth".equals(template.getV7())) {

			targetSql += new StringBuilder("  AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='")
					.append(ssId).append("' and USER_ID = '").append(LoginManager.getUserId()).append("') ")
					.toString();
			if (StringUtil.isNotBlank(stepId)) {
				targetSql = new StringBuilder(targetSql).append(" and DIS_CURR_STEP=?").toString();
				targetArgs.add(stepId);
			}
		} else {
			if (StringUtils.isNotEmpty(bankId)) {
				filter = new StringBuilder(filter).append("  and DIS_BANK_ID=? ").toString();
				existsSql = new StringBuilder(existsSql).append(" AND INST_ID=? ").toString();
				filterList.add(bankId);
				existsList.add(bankId);
				paramMap.putValue("BANK_ID", bankId);
			}

		}

		// paramMap feeds the second makeTruthString pass at 623. START_DATE comes from a Frequence
		// built for dataDate and the template's frequency, through prev() and then
		// getFirstDate(dataDate).
		if (StringUtils.isNotEmpty(dataDate)) {
			filter = new StringBuilder(filter).append("  and DIS_DATA_DATE=? ").toString();
			existsSql = new StringBuilder(existsSql).append(" AND  DATA_DATE=?  ").toString();
			filterList.add(dataDate);
			existsList.add(dataDate);
			paramMap.putValue("START_DATE", Frequence
					.getInstance(dataDate, FrequenceType.getTypeByString(template.getFreqence())).prev()
					.getFirstDate(dataDate));
			paramMap.putValue("DATA_DATE", dataDate);
		}
		// insertStr supplies the ROOT_KEY and PARENT_KEY select values: a placeholder when a value
		// is present, otherwise ''. For example, rootKey R1 with no sublistKey gives "?,''" with
		// insertArgs [R1].
		if (StringUtils.isNotEmpty(rootKey)) {
			insertStr = new StringBuilder(insertStr).append("?,").toString();
			insertArgs.add(rootKey);
		} else {
			insertStr = new StringBuilder(insertStr).append("'',").toString();
		}

		// sublistKey narrows both the business rows (SUBLIST_KEY) and the stored results that are
		// checked (PARENT_KEY).
		if (StringUtils.isNotEmpty(sublistKey)) {
			filter = new StringBuilder(filter).append("  and SUBLIST_KEY=?  ").toString();
			existsSql = new StringBuilder(existsSql).append(" AND PARENT_KEY=?  ").toString();
			filterList.add(sublistKey);
			existsList.add(sublistKey);
			paramMap.putValue("SUBLIST_KEY", sublistKey);
			insertStr = new StringBuilder(insertStr).append("?").toString();
			insertArgs.add(sublistKey);
		} else {
			insertStr = new StringBuilder(insertStr).append("''").toString();
		}
		Object[] filterObject = new Object[] {};
		if (filterList.size() > 0) {
			filterObject = new Object[filterList.size()];
			for (int i = 0; i < filterList.size(); i++) {
				filterObject[i] = filterList.get(i);
			}
		} else {
			filterObject = new Object[] {};
		}

		// Added after filterObject is built, because this condition has no placeholder.
		if (StringUtil.isY(template.getBigData())) {
			filter = new StringBuilder(filter).append(" AND (DIS_VERIFY_STATUS IS NULL OR DIS_VERIFY_STATUS <> 'PASS')")
					.toString();
		}

		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, ROOT_KEY, PARENT_KEY)";
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}
		String dbType = JdbcSupportDAO.getDbType().toString();
		// 执行当前模板规则：各规则语句的参数相同（插入的键、filter、targetSql）
		List<Object> tsqlArgs = new ArrayList<Object>(insertArgs);
		tsqlArgs.addAll(Arrays.asList(filterObject));
		tsqlArgs.addAll(targetArgs);
		List<Map<String, String>> vcList = ruleMapper.queryVerifyConfig(template.getTemplateId(), template.getSsId());
		for (Map<String, String> vcMap : vcList) {
			Rule rule = ruleMap
					.get(new StringBuilder(dbType).append(".").append(vcMap.get("RULE_ID")).toString());
			if (rule == null) {
				rule = ruleMap.get(vcMap.get("RULE_ID"));
			}
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException(new StringBuilder("模板:[").append(template.getTemplateId())
						.append("]列:[").append(vcMap.get("COL_ID"))
						.append("] 的Rule设置不正确，或Rule信息定义不正确").toString()));
				continue;
			}
			if (StringUtil.isEmpty(vcMap.get("FILTER_SQL"))) {
				vcMap.put("FILTER_SQL", " 1=1 ");
			}
			String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
			// The date and bank come from each failing row, and DATA_KEY is computed by the key
			// expression. On the default databases, keys ID and SEQ give ID||','||SEQ, which
			// yields "7,x", the same format that expression stores.
			String tsql = new StringBuilder(insertVerHead).append(" SELECT '").append(template.getTemplateId())
					.append("',  DIS_DATA_DATE,  DIS_BANK_ID,'").append(userId).append("',").append(noAliasKeyFilter)
					.append(",'").append(vcMap.get("RULE_DES")).append("', '")
					.append(vcMap.get("COL_ID")).append("', ").append(insertStr).append(" FROM ")
					.append(tabName).append(" WHERE ").append(demoSql)
					// TODO 结构上 这个位置不清晰，很多地方都添加了filter
					.append(" and ").append(filter).append(targetSql).toString();
			// Fills any BANK_ID, START_DATE, DATA_DATE or SUBLIST_KEY markers left in the
			// assembled statement; only the keys set above are available.
			tsql = StringUtil.makeTruthString(tsql, paramMap);
			logger.debug(new StringBuilder("将要执行主表校验，具体信息为").append(tsql).append(",paramMap").append(paramMap.toString())
					.toString());
			int i = JdbcSupportDAO.getJdbcTemplate().update(tsql, tsqlArgs.toArray());
			logger.debug(new StringBuilder("主表校验信息：更新").append(i).append("条数据，具体信息为").append(tsql).append(",filterObject")
					.append(Arrays.toString(filterObject)).toString());
		}
		// The binding order is template id, the existsSql values, the filter values, and then the
		// targetSql values, matching their order in the two update statements.
		Object[] updateObject = new Object[] {};
		// existsSql的参数之后追加filter的参数，最后是targetSql的参数
		existsList.addAll(filterList);
		existsList.addAll(targetArgs);
		if (existsList.size() > 0) {
			updateObject = new Object[existsList.size() + 1];
			updateObject[0] = template.getTemplateId();
			for (int i = 0; i < existsList.size(); i++) {
				updateObject[i + 1] = existsList.get(i);
			}
		} else {
			updateObject = new Object[] { template.getTemplateId() };
		}
		// A row counts as failing when any stored result for this template and scope has a
		// DATA_KEY equal to that row's key expression.
		existsSql = new StringBuilder(existsSql).append(" AND DATA_KEY=").append(keyFilter).toString();
		// SQL Server needs the UPDATE alias FROM table alias form; the other databases put the
		// alias directly after the table name.
		if (dbType.equalsIgnoreCase("sqlserver")) {
			// Each statement only touches rows whose status differs, and between them they split
			// the rows in scope into NOPASS and PASS.
			String recordNoPassSql = new StringBuilder("UPDATE t SET DIS_VERIFY_STATUS='NOPASS' from ").append(tabName)
					.append(" t WHERE EXISTS (").append(existsSql)
					.append(") and (DIS_VERIFY_STATUS <>'NOPASS' or DIS_VERIFY_STATUS is null) AND ").append(filter)
					.append(targetSql).toString();
			String recordPassSql = new StringBuilder("UPDATE  t SET DIS_VERIFY_STATUS='PASS' from ").append(tabName)
					.append(" t WHERE NOT EXISTS (").append(existsSql)
					.append(") and (DIS_VERIFY_STATUS <>'PASS' or DIS_VERIFY_STATUS is null) AND ").append(filter)
					.append(targetSql).toString();
			JdbcSupportDAO.getJdbcTemplate().update(recordNoPassSql, updateObject);
			JdbcSupportDAO.getJdbcTemplate().update(recordPassSql, updateObject);
		} else {
			String recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
					.append(" t SET DIS_VERIFY_STATUS='NOPASS' WHERE EXISTS (").append(existsSql)
					.append(") and (DIS_VERIFY_STATUS <>'NOPASS' or DIS_VERIFY_STATUS is null) AND ").append(filter)
					.append(targetSql).toString();
			String recordPassSql = new StringBuilder("UPDATE ").append(tabName)
					.append(" t SET DIS_VERIFY_STATUS='PASS' WHERE NOT EXISTS (").append(existsSql)
					.append(") and (DIS_VERIFY_STATUS <>'PASS' or DIS_VERIFY_STATUS is null) AND ").append(filter)
					.append(targetSql).toString();
			JdbcSupportDAO.getJdbcTemplate().update(recordNoPassSql, updateObject);
			JdbcSupportDAO.getJdbcTemplate().update(recordPassSql, updateObject);
		}
	}

	/**
	 * 校验 主表是否有过滤掉的数据
	 * 
	 * @param template
	 * @param bankId
	 * @param dataDate
	 * @param stepId
	 * @param userId
	 * @param rootKey
	 * @param sublistKey
	 * @param keyFilterSb
	 */
	private void targetFilter(DisTemplateInfo template, String bankId, String dataDate, String stepId, String userId,
			String rootKey, String sublistKey, StringBuilder keyFilterSb) {
		// Marks NOPASS every row in scope that does not meet the template's target filter, and
		// records one summary failure with an empty DATA_KEY if any row was marked. The target
		// filter is filled only from BANK_ID.
		String tabName = template.getBussinessTName();
		String ssId = template.getSsId();
		boolean isMysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
		Map<String, String> mp = new HashMap<String, String>();
		mp.put("BANK_ID", bankId);
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) ";

		// 判断用户有没有改项目的权限
		String targetSql = "";
		List<String> targetArgs = new ArrayList<String>();
		if ("inst_auth".equals(template.getV7())) {

			targetSql += new StringBuilder("  AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='")
					.append(ssId).append("' and USER_ID = '").append(LoginManager.getUserId()).append("') ")
					.toString();
			if (StringUtil.isNotBlank(stepId)) {
				targetSql = new StringBuilder(targetSql).append(" and DIS_CURR_STEP=?").toString();
				targetArgs.add(stepId);
			}
		}
		LinkedList<String> filterList = new LinkedList<String>();
		LinkedList<String> updateList = new LinkedList<String>();
		// Unlike ruleVerifyInfo, bankId is added here even under "inst_auth".
		if (StringUtils.isNotEmpty(bankId)) {
			filter = new StringBuilder(filter).append("  and DIS_BANK_ID=? ").toString();
			filterList.add(bankId);
		}

		if (StringUtils.isNotEmpty(dataDate)) {
			filter = new StringBuilder(filter).append("  and DIS_DATA_DATE=? ").toString();
			filterList.add(dataDate);
		}
		if (StringUtils.isNotEmpty(rootKey)) {
			filter = new StringBuilder(filter).append("  and SUBLIST_KEY=?  ").toString();
			filterList.add(rootKey);
		}
		String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), mp);
		String keyFilter = keyFilterSb.toString();
		final String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, ROOT_KEY, PARENT_KEY)";
		String insertVerify = new StringBuilder(insertVerHead).append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

		int filerCount = 0;
		String filerPassSql = null;
		String theKeyFilter = "";
		// The split uses the default-database separator. For keys A and B it gives "t.A=b.A AND
		// t.B=b.B AND "; a MySQL CONCAT(...) or SQL Server + expression stays one piece and is
		// compared whole.
		for (String keyPart : keyFilter.split("\\|\\|','\\|\\|")) {
			theKeyFilter = new StringBuilder(theKeyFilter).append(keyPart).append("=")
					.append(keyPart.replace("t.", "b.")).append(" AND ").toString();
		}

		// MySQL does not allow a subquery on the table being updated, so the inner rows are
		// wrapped in the derived table b. filter appears three times, so its values are bound
		// three times, followed by the targetSql values.
		if (isMysql) {
			updateList.clear();
			updateList.addAll(filterList);
			updateList.addAll(filterList);
			updateList.addAll(filterList);
			updateList.addAll(targetArgs);
			Object[] updateObject = new Object[] {};
			if (updateList.size() > 0) {
				updateObject = new Object[updateList.size()];
				for (int i = 0; i < updateList.size(); i++) {
					updateObject[i] = updateList.get(i);
				}
			} else {
				updateObject = new Object[] {};
			}
			filerPassSql = new StringBuilder("UPDATE ").append(tabName)
					.append(" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS (SELECT 1 FROM (SELECT * FROM ")
					.append(tabName).append(" WHERE ").append(filter).append(") b WHERE ").append(theKeyFilter)
					.append(filter).append(" AND ").append(targetFilter).append(") AND ").append(filter)
					.append(targetSql).toString();
			filerCount += JdbcSupportDAO.getJdbcTemplate().update(filerPassSql, updateObject);

		} else {
			// Here the subquery reads the same table directly. Removing "b." leaves unqualified
			// columns, which resolve to the inner table, as in t.A=A. filter appears twice.
			updateList.clear();
			updateList.addAll(filterList);
			updateList.addAll(filterList);
			updateList.addAll(targetArgs);
			Object[] updateObject = new Object[] {};
			if (updateList.size() > 0) {
				updateObject = new Object[updateList.size()];
				for (int i = 0; i < updateList.size(); i++) {
					updateObject[i] = updateList.get(i);
				}
			} else {
				updateObject = new Object[] {};
			}
			theKeyFilter = theKeyFilter.replace("b.", "");
			filerPassSql = new StringBuilder("UPDATE ").append(tabName)
					.append(" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS (SELECT 1 FROM ").append(tabName)
					.append(" WHERE ").append(theKeyFilter).append(filter).append(" AND ").append(targetFilter)
					.append(") AND ").append(filter).append(targetSql).toString();
			filerCount += JdbcSupportDAO.getJdbcTemplate().update(filerPassSql, updateObject);
		}
		// filerCount is every row the update matched, including rows already NOPASS; for example,
		// 3 rows without a filterBrief give "有【3】条数据不符合模板设置抽取数据过滤条件！".
		if (filerCount > 0) {
			String filterBrief = template.getFilterBrief();
			JdbcSupportDAO.getJdbcTemplate().update(insertVerify,
					new Object[] { template.getTemplateId(), (dataDate == null ? "" : dataDate),
							(bankId == null ? "" : bankId), userId, "",
							(StringUtil.isBlank(filterBrief)
									? new StringBuilder("有【").append(filerCount).append("】条数据不符合模板设置抽取数据过滤条件！")
											.toString()
									: filterBrief),
					"", (rootKey == null ? "" : rootKey), (sublistKey == null ? "" : sublistKey) });
		}
	}

	/**
	 * 校验子表
	 * 
	 * @param template
	 * @param bankId
	 * @param dataDate
	 * @param userId
	 * @param rootKey
	 * @param sublistKey
	 * @return
	 */
	private int sublistVerify(DisTemplateInfo template, String bankId, String dataDate, String userId, String rootKey,
			String sublistKey) {
		// Starts from this template's stored failures in scope, for all users, then walks every
		// row in scope to verify its sub-templates.
		String nopassCountSql = "SELECT count(1) FROM dis_verify_info where TEMPLATE_ID=?  ";
		String tabName = template.getBussinessTName();
		String subselectSql = new StringBuilder("SELECT * FROM ").append(tabName)
				.append(" WHERE (DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL)  ").toString();
		LinkedList<String> updateList = new LinkedList<String>();
		if (StringUtils.isNotEmpty(bankId)) {
			nopassCountSql = new StringBuilder(nopassCountSql).append("  and INST_ID=? ").toString();
			subselectSql = new StringBuilder(subselectSql).append("  and DIS_BANK_ID=? ").toString();
			updateList.add(bankId);
		}

		if (StringUtils.isNotEmpty(dataDate)) {
			nopassCountSql = new StringBuilder(nopassCountSql).append("  and DATA_DATE=? ").toString();
			subselectSql = new StringBuilder(subselectSql).append("  and DIS_DATA_DATE=? ").toString();
			updateList.add(dataDate);
		}
		if (StringUtils.isNotEmpty(rootKey)) {
			nopassCountSql = new StringBuilder(nopassCountSql).append("  and PARENT_KEY=?  ").toString();
			subselectSql = new StringBuilder(subselectSql).append("  and SUBLIST_KEY=? ").toString();
			updateList.add(rootKey);
		}
		Object[] updateObject = new Object[] {};
		Object[] selectObject = new Object[] {};
		// updateObject leads with the template id for the count query; selectObject carries the
		// same values without it, for the row query.
		if (updateList.size() > 0) {
			updateObject = new Object[updateList.size() + 1];
			selectObject = new Object[updateList.size()];
			updateObject[0] = template.getTemplateId();
			for (int i = 0; i < updateList.size(); i++) {
				updateObject[i + 1] = updateList.get(i);
				selectObject[i] = updateList.get(i);
			}
		} else {
			updateObject = new Object[] { template.getTemplateId() };
			selectObject = new Object[] {};
		}
		int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(nopassCountSql, Integer.class, updateObject);

		// 校验子表
		List<DisTemplateColumn> sublistCols = template.getSublistCols();
		// Every row in scope is loaded into memory at once.
		List<Map<String, Object>> datas = JdbcSupportDAO.getJdbcTemplate().queryForList(subselectSql, selectObject);
		for (Map<String, Object> data : datas) {
			// Passing rootKey keeps the top-level key; when it is null, each row's own sublist key
			// becomes the root.
			int subcount = verifySublist(sublistCols, bankId, dataDate, rootKey, data);
			// A parent with failing children is marked NOPASS by its business keys, and its
			// children's failures are added to the total; a failed update is only logged.
			if (subcount > 0) {
				List<String> bks = template.getBusinessKeys();
				StringBuffer dkSql = new StringBuffer();
				List<Object> dkArgs = new ArrayList<Object>();
				for (String bk : bks) {
					Object v = data.get(bk);
					dkSql.append(" and ").append(bk).append("=?");
					dkArgs.add(String.valueOf(v));
				}
				String sql = new StringBuilder("update ").append(tabName)
						.append(" set DIS_VERIFY_STATUS='NOPASS' where 1=1 ").append(dkSql.toString()).toString();
				try {
					JdbcSupportDAO.getJdbcTemplate().update(sql, dkArgs.toArray());
				} catch (Exception e) {
					logger.error("更新校验状态失败！", e);
				}
				count += subcount;
			}
		}
		return count;
	}

	private void insertOnlineLog(String threadId, String logInfo, String sublistKey) {
		// Writes a progress line under the current user only when a thread id is given.
		if (!StringUtils.isEmpty(threadId)) {
			onlineLogService.insertOnlineLog(threadId, logInfo, LoginManager.getUserId());
		}

	}

	/**
	 * 准备校验公式
	 * 
	 * @param columnList
	 * @param keyFilterSb
	 * @param colVerifys
	 * @param dbType
	 */
	private void prepareVerifyInfo(List<DisTemplateColumn> columnList, StringBuilder keyFilterSb,
			List<Object[]> colVerifys, String dbType) {
		// DIS_VALIDATION entries are keyed by verify type: V1 holds the kind, V2 the pattern or
		// bean name, and "value" the label used in regex messages.
		Map<String, Map<String, String>> dictMap = dictionaryService.getDictMapFromCache("DIS_VALIDATION");
		for (DisTemplateColumn col : columnList) {
			String colId = col.getColumnId();
			String script = col.getVerifyScript();
			if (!StringUtil.isBlank(script)) {
				Object[] info = new Object[] { col, script, "script" };
				colVerifys.add(info);
			}
			// 如果设置了校验类型，改为从字典配置获取并构造校验表达式
			String verifyType = col.getVerifyType();
			if (!StringUtil.isBlank(verifyType)) {
				// The verify type must be a key of the dictionary, otherwise map is null and the
				// next line throws.
				Map<String, String> map = dictMap.get(verifyType);
				if ("regex".equals(map.get("V1"))) {
					String beanName = map.get("V2");
					if (!StringUtil.isBlank(beanName)) {
						Object[] info = new Object[] { col, beanName, "regex", map.get("value") };
						colVerifys.add(info);
					}
				} else if ("service".equals(map.get("V1"))) {
					String beanName = map.get("V2");
					if (!StringUtil.isBlank(beanName)) {
						Object[] info = new Object[] { col, beanName, "service" };
						colVerifys.add(info);
					}
				}
			}
			// TODO 如果主键不是原始的字符串，这样处理就不合适了。

			if (col.businessKey()) {
				// For keys A and B, MySQL builds ",',',t.A,',',t.B", the 5-character leading
				// separator is cut, and the result is wrapped as CONCAT(t.A,',',t.B).
				if (dbType.equalsIgnoreCase("mysql")) {
					keyFilterSb.append(",',',t.").append(colId);
				} else if (dbType.equalsIgnoreCase("sqlserver")) {
					keyFilterSb.append("t.").append(colId).append("+','+");
				} else {
					keyFilterSb.append("t.").append(colId).append("||','||");
				}
			}
		}
		if (dbType.equalsIgnoreCase("mysql")) {
			keyFilterSb.delete(0, 5).insert(0, "CONCAT(").append(")");
		} else if (dbType.equalsIgnoreCase("sqlserver")) {
			// Cuts the trailing 5-character "+','+"; with no key columns the start index is
			// negative and delete throws.
			keyFilterSb.delete(keyFilterSb.length() - 5, keyFilterSb.length());
		} else {
			// Cuts the trailing 7-character "||','||", leaving for example t.A||','||t.B.
			keyFilterSb.delete(keyFilterSb.length() - 7, keyFilterSb.length());
		}
	}

	public int getTigerVerifyInfoCount(Map<String, Object> params) {
		return disExtSingleConfigMapper.getTigerVerifyInfoCount(params);
	}

	public List<Map<String, String>> getTigerVerifyInfoPagging(int start, int limit, Map<String, Object> params) {
		// MyBatis RowBounds takes start as the row offset and limit as the maximum number of rows
		// returned.
		return disExtSingleConfigMapper.getTigerVerifyInfoPagging(new RowBounds(start, limit), params);
	}
}
