/*
 * Serves the single-table supplementary-entry screens. It stores the per-template extra config row
 * and caches each template with ten workflow and audit display columns appended. It also runs
 * paged list queries, writes and deletes business rows through built SQL, and moves rows through
 * the workflow. Verification clears earlier results in dis_verify_info, then writes new error rows
 * from row scripts, column checks, an optional stored procedure and rule SQL. It then marks each
 * business row PASS or NOPASS by whether its business-key text appears there. Every data method
 * first fetches the template through getTemplate, whose cache region init must register before
 * use.
 */
package jes.ioc.s.dis.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import jes.dis.model.BaseVerify;
import jes.dis.mvel.engine.Engine;
import jes.dis.tools.DisCommonHelper;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.dao.dis.ext.DisExtSingleConfigMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.Rule;
import jes.ioc.entity.dis.ext.DisExtSingleConfig;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DisExtSingleConfigService {
	private static final Logger logger = Logger.getLogger(DisExtSingleConfigService.class);
	/**
	 * Cache region name that init registers and getTemplate reads; the template id is the entry
	 * key inside it.
	 */
	public static String TEMPLATE_CACHE_EXT = "TEMPLATE_CACHE_EXT";

	@Autowired
	private DisExtSingleConfigMapper disExtSingleConfigMapper;
	@Autowired
	private CommonMapper commonMapper;
	@Autowired
	private DisCommonService disCommonService;
	@Autowired
	private ActionService actionService;
	@Autowired
	private DisCommonService commonService;
	@Autowired
	private FlowService flowService;
	@Autowired
	private RuleMapper ruleMapper;
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	DictionaryService dictionaryService;
	@Autowired
	private DisDataWriteSubService dataWriteSubService;

	/**
	 * 保存补录配置
	 */
	public int save(DisExtSingleConfig param) {
		return this.disExtSingleConfigMapper.insert(param);
	}

	/**
	 * 通过id获取单表配置
	 */
	public DisExtSingleConfig getDisExtSingleConfigById(String id) {
		DisExtSingleConfig result = this.disExtSingleConfigMapper.selectByPrimaryKey(id);

		return result;
	}

	/**
	 * 更新操作
	 */
	public int update(DisExtSingleConfig param) {
		return this.disExtSingleConfigMapper.updateByPrimaryKey(param);
	}

	/**
	 * Registers the template cache region when the bean is built; getTemplate relies on this
	 * region existing.
	 */
	@PostConstruct
	private void init() {

		CacheUtil.registerCache(TEMPLATE_CACHE_EXT, "单表补录模板信息");
	}

	/**
	 * 使用缓存获取数据模板信息
	 * 
	 * @param templateId
	 * @return
	 */
	public DisTemplateInfo getTemplate(final String templateId) {
		// On a cache miss the builder loads the base template, appends the workflow columns from
		// getTemplateInfo, points columnList at the same list and sorts it. The cached object is
		// then shared by every caller, so changing its column list changes it for all later reads.
		// Callers here read the template's fields right after this returns, so the template must
		// exist.
		DisTemplateInfo template = (DisTemplateInfo) CacheUtil.getCacheValue(TEMPLATE_CACHE_EXT, templateId,
				new ObjectBuilder() {

					@Override
					public Object getObject() {

						DisTemplateInfo template = disCommonService.getTemplate(templateId);

						if (null == template) {
							return null;
						}

						// addAll changes the list held by the base template itself; the sort uses
						// the natural ordering of DisTemplateColumn.
						template.getDisTemplateColumn().addAll(getTemplateInfo(templateId));

						template.setColumnList(template.getDisTemplateColumn());

						Collections.sort(template.getDisTemplateColumn());

						return template;
					}

				});

		return template;
	}

	/**
	 * 加载单表数据
	 * 
	 * @param templateId
	 * @param ssId
	 * @param start
	 * @param limit
	 * @param requestParams
	 * @return
	 */
	public HashMap<String, Object> selectSoloColumnData(String templateId, String ssId, int start, int limit,
			Map<String, String> requestParams) {

		// Builds a WHERE fragment from the request and wraps the business table in a subquery. The
		// generic paging mapper receives that subquery as requestParams.tableName. The method then
		// chooses between that mapper and the template's own select SQL. requestParams is changed
		// in place: tableName and an optional like filter are added.
		DisTemplateInfo template = getTemplate(templateId);

		// A blank ssId falls back to the template's subsystem; it is used in the
		// institution-authority subquery below.
		if (StringUtil.isEmpty(ssId)) {
			ssId = template.getSsId();
		}

		String dataDate = requestParams.get("dataDate");
		String instAuth = requestParams.get("instAuth");
		String flowStep = requestParams.get("stepId");
		String vStatus = requestParams.get("verifyStatus");

		// Templates whose V7 is inst_auth force institution filtering even when the request did
		// not set instAuth.
		if (StringUtil.isEmpty(instAuth)) {
			if ("inst_auth".equals(template.getV7())) {
				instAuth = "Y";
			}
		}

		// Starts as an always-true predicate so that each later clause can be appended with a
		// leading AND.
		String sqlFilter = " (1=1) ";

		// When the buffer flag is Y none of these filters are built and no tableName is put, so
		// sqlFilter stays (1=1) and the mapper sees whatever tableName the request itself carried.
		if (!"Y".equals(template.getBufferFlag())) {//DIS_BUFFER_FLAG
			// No date clause is added for the GRZH subsystem or for the fixed date compared here;
			// otherwise the filter is replaced by the date equality. Single quotes are doubled so
			// the value stays one SQL literal.
			if (!"GRZH".equals(ssId) && StringUtil.isNotEmpty(dataDate) && !"2099-12-31".equals(dataDate)) {
				sqlFilter = " DIS_DATA_DATE ='" + dataDate.replace("'", "''") + "' ";
			}

			if ("Y".equals(instAuth)) {
				// Limits rows to institutions listed for the current user and this subsystem in
				// jes_inst_authority.
				sqlFilter += "AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='" + ssId.replace("'", "''")
						+ "' and USER_ID = '" + LoginManager.getUserId() + "')";
			}

			if (StringUtil.isNotEmpty(flowStep)) {
				// V1 decides step filtering. With stepId fill, only V1 equal to 1 adds the step
				// clause. V1 equal to 0 never adds it. Any other case appends the step, e.g.
				// stepId review with V1 2 appends AND DIS_CURR_STEP='review'.
				String stageFlag = template.getV1();
				if ("fill".equals(flowStep) && !"1".equals(stageFlag)) {
				} else if ("0".equals(stageFlag)) {// 直接补录的模板，查询时无需过程态过滤
				} else {
					sqlFilter += " AND DIS_CURR_STEP='" + flowStep.replace("'", "''") + "' ";
				}
			}

			if (StringUtil.isNotEmpty(vStatus)) {
				sqlFilter += " AND DIS_VERIFY_STATUS='" + vStatus.replace("'", "''") + "' ";
			}

			String targetFilter = null;

			// A JSON string under the key requestParams takes precedence over the flat request map
			// as the source of column filters for buildTargetFilter.
			if (!StringUtil.isEmpty(requestParams.get("requestParams"))) {

				targetFilter = DisCommonHelper.buildTargetFilter(template,
						StringUtil.mapFromjson(requestParams.get("requestParams")));

			} else {

				targetFilter = DisCommonHelper.buildTargetFilter(template, requestParams);
			}

			if (StringUtil.isNotEmpty(targetFilter)) {
				sqlFilter += " and " + targetFilter;
			}

			// V8 is appended raw with no separator, so a configured value has to start with its
			// own connector such as AND.
			if (StringUtil.isNotBlank(template.getV8())) {
				sqlFilter += template.getV8();
			}
			// Wraps the table as a filtered subquery, e.g. with verifyStatus PASS: ( select * from
			// T where (1=1) AND DIS_VERIFY_STATUS='PASS' ).
			String tableName = new StringBuilder().append(" (select * from ").append(template.getBussinessTName())
					.append("").append(" where  ").append(sqlFilter).append(" ) ").toString();
			requestParams.put("tableName", tableName);
		}

		// A quick search on one column becomes a filter key f.t.<colId>:like carrying colValue,
		// e.g. colId NAME gives f.t.NAME:like; it reaches whichever query path runs below.
		if (!StringUtil.isEmpty(requestParams.get("colValue"))) {
			requestParams.put("f.t." + requestParams.get("colId") + ":like", requestParams.get("colValue"));
		}
		List<Map<String, Object>> resultData = null;
		// Without a template select SQL the generic mapper pages through tableName; otherwise
		// getDataList runs the template SQL with sqlFilter appended, which in the buffer case is
		// still (1=1).
		if (StringUtil.isBlank(template.getSelecteSql())) {
			resultData = this.commonMapper.getSoloDataPagging(new RowBounds(start, limit), requestParams);
		} else {
			resultData = getDataList(template, requestParams, start, limit, sqlFilter);
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("resultData", resultData);
		// Big-data templates report a fixed total of 999999 so no count query runs; otherwise the
		// count comes from the same path that produced the rows.
		if ("Y".equals(template.getBigData())) {
			result.put("resultSize", 999999);
 		} else {
 			if (StringUtil.isBlank(template.getSelecteSql())) {
 				result.put("resultSize", this.commonMapper.getSoloDataCount(requestParams));
 			} else {
 					result.put("resultSize", getDataCount(template.getSelecteSql(), requestParams, sqlFilter));
 			}
 		}

		return result;
	}

	/**
	 * 更新单表数据
	 * 
	 * @param templateId
	 * @param soloData
	 * @param wArr
	 * @return
	 */
	@Transactional
	public int updateSoloDataWrite(String templateId, Map<String, Object> soloData, List<String> wArr) {
		// Builds one UPDATE from soloData. SET covers each template column except those flagged N
		// for bTNameCol and the two quality-control columns, plus each name in wArr. WHERE joins
		// the business-key columns. Values are inlined as quoted literals with quotes doubled.
		// Empty template values become NULL, while empty wArr values become empty strings. Returns
		// the JDBC update count.
		DisTemplateInfo template = getTemplate(templateId);
		StringBuffer sb = new StringBuffer();
		String where = "";

		// Placeholders are filled by StringUtil.makeTruthString from the EasyMap built below.
		String UPDATE_SQL = "UPDATE ${tableName} SET ${updateSql} where ${updateCondition}";

		List<DisTemplateColumn> tempCols = template.getDisTemplateColumn();

		for (DisTemplateColumn col : tempCols) {
			// The key condition is built before the bTNameCol skip, so a key column flagged N
			// still filters the update; String.valueOf turns a missing key value into the text
			// null.
			String colName = col.getColumnId();

			// 业务主键作为更新条件，DIS_ 公共列仅在机构权限模板下参与
			if (col.businessKey() && (!colName.startsWith("DIS_")
					|| "inst_auth".equals(template.getV7()))) {
				where = where + " and " + colName + " = '"
						+ String.valueOf(soloData.get(colName)).replace("'", "''") + "'";
			}

			// Columns flagged N, which include all appended workflow columns, are never written
			// here.
			if ("N".equals(col.getbTNameCol())) {
				continue;
			}
			Object value = soloData.get(colName);

			if ("QUERY_INFO_KEY_QC0201".equals(colName) || "CONTROL_INFO_KEY_QC0201".equals(colName)) {
				continue; // 质控只读字段，不提交
			}

			// Empty values clear the column to NULL instead of writing an empty literal.
			if (StringUtil.isEmpty(value)) {
				sb.append("," + colName + " = NULL");
				continue;
			}

			if ("datefield".equals(col.getItemType())) {
				value = value.toString();
			} else if ("mcombo".equals(col.getItemType())) {
				// For multi-select values, commas are replaced by the subsystem's delimiter when
				// one is configured, e.g. delimiter | turns A,B into A|B; the delimiter is used as
				// a replaceAll replacement string.
				if (StringUtil.isNotBlank(
						JesConfig.getConfigValue(template.getSsId() + ".MCOMBO_DELIMITER", "")) ) {
					value = value.toString().replaceAll(",", JesConfig.getConfigValue(template.getSsId() + ".MCOMBO_DELIMITER", ","));
				}
			}

			sb.append("," + colName + " = '" + value.toString().replaceAll("'", "''") + "'");
		}

		// wArr names extra columns written from soloData whether or not the template lists them;
		// an empty value is written as '' rather than NULL.
		for (String colName : wArr) {
			Object value = StringUtil.isEmpty(soloData.get(colName))?"":String.valueOf(soloData.get(colName));

			sb.append("," + colName + " = '" + value.toString().replaceAll("'", "''") + "'");
		}
		String bussinessTableName = template.getBussinessTName();

		// Strips the leading and from the first key clause, e.g. " and ID = '1'" becomes "  ID =
		// '1'".
		if (where.length() > 4) {
			where = where.substring(4);
		}

		// sb.substring(1) drops the comma in front of the first SET item.
		String updateSql = StringUtil.makeTruthString(UPDATE_SQL,
				new EasyMap().putValue("tableName", bussinessTableName).putValue("updateSql", sb.substring(1))
						.putValue("updateCondition", where));

		return JdbcSupportDAO.getJdbcTemplate().update(updateSql);
	}

	/**
	 * 删除单表业务数据，不做事务控制！
	 * 
	 * @param dataFrom
	 * @param currStep
	 * @param ssId
	 * @param businessTableName
	 * @param flowId
	 * @param stepId
	 * @param fromStepId
	 * @param pkParams
	 * @return
	 */
	public int deleteSingleBusinessData(String dataFrom, String currStep, String ssId,
			String businessTableName, String flowId, String stepId, String fromStepId,
			Map<String, String> pkParams) {

		// Removes one row chosen by the key map. ETL-sourced rows are soft-deleted by setting
		// DIS_OPERATE_FLAG to D and the status to PASS, while others are deleted physically.
		// Returns 0 when the current step is not allowed or the SQL throws; a failure is logged,
		// not rethrown. Otherwise it returns 1.
		String pkConditions = "";

		for (Map.Entry<String, String> entry : pkParams.entrySet()) {
			pkConditions += " and " + entry.getKey() + " = '" + String.valueOf(entry.getValue()).replace("'", "''") + "'";
		}

		// Drops the leading " and " (5 characters), e.g. key map {ID=7} gives ID = '7'.
		String pkWhere = pkConditions.substring(5);

		// fromStepId is matched by substring containment, so one string can list several allowed
		// steps, e.g. fill,review allows currStep review.
		if (!fromStepId.contains(currStep)) {
			return 0;
		}

		// For ETL data outside the starting step, the workflow switch runs first with
		// DIS_OPERATE_FLAG D, and only then is the row flagged. The switch has already run if the
		// later UPDATE fails.
		if ("ETL".equals(dataFrom)) {
			if (stepId.equals(currStep)) {// 发起步骤不触发流程流转
			} else {
				// The values are put into the context from ActionContext.getInstance() before
				// processSwitch is called with it.
				ActionContext currActionContext = ActionContext.getInstance();

				currActionContext.put("flowId", flowId);
				currActionContext.put("tableName", businessTableName);
				currActionContext.put("stepId", currStep);
				currActionContext.put("pkParams", pkWhere);
				currActionContext.put("ssId", ssId);
				currActionContext.put("DIS_OPERATE_FLAG", "D");
				currActionContext.put("DIS_USER", LoginManager.getUserId());

				actionService.processSwitch(currActionContext);

			}
			String deleteSql = "UPDATE" + " " + businessTableName + " SET DIS_OPERATE_FLAG='D',DIS_VERIFY_STATUS='PASS' WHERE"
					+ " " + pkWhere;
			try {
				JdbcSupportDAO.getJdbcTemplate().update(deleteSql);
			} catch (DataAccessException e) {
				logger.error("deleteSingleBusinessData(String, Map<String,String>)", e);
				return 0;
			}
		} else {
			// Non-ETL rows are removed outright; execute returns no row count, so 1 is returned
			// even when no row matched.
			String deleteSql = "DELETE FROM" + " " + businessTableName + " where" + " " + pkWhere;
			try {
				JdbcSupportDAO.getJdbcTemplate().execute(deleteSql);
			} catch (DataAccessException e) {
				logger.error("deleteSingleBusinessData(String, Map<String,String>)", e);
				return 0;
			}
		}

		return 1;
	}

	/**
	 * 数据校验
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param flowStep
	 */
	public int verify(String templateId, String dataDate, String flowStep) {
		// Top-level check with neither root nor parent key; verifySublist passes both when
		// recursing.
		return this.verify(templateId, dataDate, flowStep, null, null);
	}

	/**
	 * 数据校验
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param flowStep
	 * @param rootKey
	 * @param parentKey
	 */
	public int verify(String templateId, String dataDate, String flowStep, final String rootKey,
			final String parentKey) {
		// Runs in stages for one template and data date. It deletes old results, then runs the
		// Java row and column checks, the stored procedure and the SQL rules. It then marks rows
		// PASS or NOPASS, applies the target-filter check and recurses into sublists. Returns the
		// NOPASS count from the marking step only. addBankFilter always begins with the
		// DIS_DATA_DATE placeholder and is appended last, which is why dataDate is bound last in
		// each query that uses it.
		String addBankFilter = " DIS_DATA_DATE=? ";
		String addBankFilter2 = " and  1=1 ";
		DisTemplateInfo template = getTemplate(templateId);
		String ssId= template.getSsId();
		// With institution authority, rows and old results are both limited to the user's
		// institutions, and the step filter applies only here; otherwise all institutions and
		// steps of the date are checked.
		if ("inst_auth".equals(template.getV7())) {
			addBankFilter += "AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID ='" + ssId + "' and USER_ID = '"
					+ LoginManager.getUserId() + "') ";
			if (StringUtil.isNotBlank(flowStep)) {
				addBankFilter += " and DIS_CURR_STEP='" + flowStep.replace("'", "''") + "'";
			}
			addBankFilter2 = " AND INST_ID in(select INST_ID from jes_inst_authority where SS_ID ='" + ssId + "' and USER_ID = '"
						+ LoginManager.getUserId() + "')";
		}
		// 先从校验记录中删除数据
		String deleteVerifyRecordSql = "DELETE FROM dis_verify_info where TEMPLATE_ID=?" + " and (PARENT_KEY=? or (? is null and PARENT_KEY is null)) and DATA_DATE=?"
				+ addBankFilter2;

		// Old results are matched by template, date and parent key. The (? is null and PARENT_KEY
		// is null) term lets a null parentKey match rows without a parent, since PARENT_KEY=NULL
		// is never true in SQL.
		JdbcSupportDAO.getJdbcTemplate().update(deleteVerifyRecordSql, new Object[] { templateId, parentKey, parentKey, dataDate });
		// 保存校验记录的sql
		String saveVerifyRecordSql = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, ROOT_KEY, PARENT_KEY)";
		String saveVerifyValuesSql = saveVerifyRecordSql + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String userID = LoginManager.getLogin().getUserId();//获取当前登陆的用户ID
		List<DisTemplateColumn> columnList = template.getDisTemplateColumn();
		String tablename = template.getBussinessTName();
		// Excludes soft-deleted rows (flag D) from every check below.
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL)";

		String rowVerifyScript = template.getVerifyScript();
		List<Object[]> colVerifys = new ArrayList<Object[]>();

		StringBuilder expressionKey = new StringBuilder();
		boolean isMysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
		// Fills colVerifys with per-column checks and expressionKey with the SQL expression
		// joining the business-key columns; that expression must produce the same text as the
		// DATA_KEY written by the Java scan.
		prepareVerifyInfo(columnList, expressionKey, colVerifys, isMysql);
		String expressionKeys = expressionKey.toString();
		// The same expression without the t. alias, used in INSERT ... SELECT statements that read
		// the table unaliased.
		String expressionKeysWithOutT = expressionKeys.replace("t.", "");

		String sql = "SELECT * FROM " + tablename + " WHERE " + filter + " and " + addBankFilter;
		// The row scan runs only when a row script or at least one column check exists.
		if (!StringUtil.isBlank(rowVerifyScript) || 0 < colVerifys.size()) {
			// Results are flushed in batches of 5000 inside the callback, with a final flush after
			// the scan, so the buffer never holds a whole large table.
			final List<Object[]> results = new ArrayList<Object[]>(5000);
			JdbcSupportDAO.getJdbcTemplate().query(sql, new Object[] { dataDate }, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					Map<String, Object> params = new HashMap<String, Object>();
					StringBuilder errorDataKey = new StringBuilder();
					// Rows without DIS_BANK_ID are recorded under the logged-in user's
					// institution.
					String rowBankId = rs.getString("DIS_BANK_ID");
					if (StringUtil.isBlank(rowBankId)) rowBankId = LoginManager.getLogin().getInstId();
					// Every template column, appended workflow columns included, is read by id, so
					// the table must contain them all. Business-key values are joined with commas,
					// e.g. keys A1 and 02 give A1,02.
					for (DisTemplateColumn column : columnList) {
						String columnId = column.getColumnId();
						Object value = rs.getObject(columnId);
						params.put(columnId, value);
						if (column.businessKey()) {
							errorDataKey.append(",").append(value);
						}
					}
					// Removes the comma placed before the first key value.
					errorDataKey.deleteCharAt(0);

					// The row script receives the row map; a non-blank returned string is recorded
					// as an error with an empty column id, and a script that throws records a
					// fixed parse-failure message.
					if (!StringUtil.isBlank(rowVerifyScript)) {
						String errorMessage = null;
						try {
							errorMessage = (String) Engine.express(rowVerifyScript, params);
						} catch (Exception e) {
							logger.error(rowVerifyScript, e);
							errorMessage = "公式解析失败,请检查公式是否正确 ！";
						}
						if (!StringUtil.isBlank(errorMessage)) {
							results.add(new Object[] { templateId, dataDate, rowBankId, userID, errorDataKey.toString(),
									errorMessage, "", rootKey, parentKey });
						}
					}
					// Each entry from prepareVerifyInfo holds the column, the expression or bean
					// name, the check kind, and for regex the dictionary value used in the
					// message.
					for (Object[] cv : colVerifys) {

						String errorMessage = null;
						DisTemplateColumn column = (DisTemplateColumn) cv[0];
						String expression = (String) cv[1];
						String type = (String) cv[2];
						try {
							if ("script".equals(type)) {
								errorMessage = (String) Engine.express(expression, params);
							} else if ("regex".equals(type)) {
								// Regex checks pass on empty values and otherwise need a
								// whole-string match; the pattern is compiled again for every row.
								Pattern p = Pattern.compile(expression);
								Matcher m = p.matcher(String.valueOf(params.get(column.getColumnId())));
								boolean b = StringUtil.isEmpty(params.get(column.getColumnId())) || m.matches();
								if (!b) errorMessage = cv[3] + "不正确！";
							} else if ("service".equals(type)) {
								// Service checks fetch a Spring bean by the dictionary's V2 name
								// and delegate to its BaseVerify.verify.
								BaseVerify baseVerify = (BaseVerify) applicationContext.getBean(expression);
								errorMessage = baseVerify.verify(params, column.getColumnId());
							}
						} catch (Exception e) {
							errorMessage = "列[" + column.getColumnId() + "][" + (String) cv[1] + "]解析失败,请联系管理员 ！";
							logger.error(errorMessage, e);
						}
						if (!StringUtil.isBlank(errorMessage)) {
							// Each {0} is replaced by getColNameOrId(), e.g. '{0} empty' with name
							// Amount becomes 'Amount empty'.
							errorMessage = errorMessage.replaceAll("\\{0\\}", column.getColNameOrId());
							results.add(new Object[] { templateId, dataDate, rowBankId, userID, errorDataKey.toString(),
									errorMessage, column.getColumnId(), rootKey, parentKey });
						}
					}
					if (5000 <= results.size()) {
						JdbcSupportDAO.getJdbcTemplate().batchUpdate(saveVerifyValuesSql, results);
						results.clear();
					}
				}
			});
			if (0 < results.size()) {
				JdbcSupportDAO.getJdbcTemplate().batchUpdate(saveVerifyValuesSql, results);
				results.clear();
			}
		}
		// 校验存储过程：参数与 DisTigerVerifyService 的相同（机构、日期、用户、''、根键、父键），这里不分机构
		String verifySp = template.getVerifySp();
		if (!StringUtil.isBlank(verifySp)) {
			JdbcSupportDAO.getJdbcTemplate().update(new StringBuilder().append("call ").append(verifySp)
					.append("(?, ?, ?, '', ?, ?)").toString(), null, dataDate, userID, rootKey, parentKey);
		}

		String dbType = JdbcSupportDAO.getDbType().toString();

		// Rules are indexed by id; a key made of the database type text, a dot and the rule id is
		// tried before the plain rule id, so database-specific SQL wins when present.
		Map<String, Rule> rules = new HashMap<String, Rule>();

		for (Rule r : ruleMapper.queryRule()) {
			rules.put(r.getRuleId(), r);
		}

		List<Map<String, String>> ruleConfigs = ruleMapper.queryVerifyConfig(templateId, template.getSsId());

		for (Map<String, String> rc : ruleConfigs) {
			Rule rule = rules.get(dbType + "." + rc.get("RULE_ID"));
			if (rule == null) {
				rule = rules.get(rc.get("RULE_ID"));
			}
			// A config row without a matching rule is logged as a metadata error and skipped, so
			// the remaining rules still run.
			if (rule == null) {
				logger.error("",
						new JesMetaDataDefineException(
								"模板:[" + templateId + "]列:[" + rc.get("COL_ID") + "] 的Rule设置不正确，或Rule信息定义不正确"));
				continue;
			}
			// An empty FILTER_SQL becomes 1=1 before the rule's template SQL is filled from the
			// config row's values.
			if (StringUtil.isEmpty(rc.get("FILTER_SQL"))) {
				rc.put("FILTER_SQL", " 1=1 ");
			}
			String ruleDomeSql = StringUtil.makeTruthString(rule.getDomeSql(), rc);
			// Each rule is one INSERT ... SELECT. Every live row matching the rule SQL becomes an
			// error row carrying its date, bank, key expression as DATA_KEY, the rule description
			// and the column id.
			String insertVerifySql = saveVerifyRecordSql
					+ " SELECT '" + templateId + "',DIS_DATA_DATE, DIS_BANK_ID,'" + userID
					+ "'," + expressionKeysWithOutT + ",'" + rc.get("RULE_DES") + "', '" + rc.get("COL_ID")
					+ "', ?, ? " + " FROM " + tablename + " WHERE " + ruleDomeSql + " and " + filter + " and " + addBankFilter ;
			JdbcSupportDAO.getJdbcTemplate().update(insertVerifySql, new Object[] { rootKey, parentKey, dataDate });
		}

		// 统计异常数
		StringBuilder existsSql = new StringBuilder();
		// A row counts as failed when any result of this template has DATA_KEY equal to the row's
		// key expression; the result's date and institution are not compared.
		existsSql.append("SELECT 1 FROM dis_verify_info WHERE TEMPLATE_ID=? AND DATA_KEY=")
				.append(expressionKeys);

		// Rows with results become NOPASS and the rest PASS, with the PASS update also skipping
		// soft-deleted rows; only the NOPASS count is kept for the return value.
		StringBuilder errorDataSql = new StringBuilder("UPDATE " + tablename + " t SET t.DIS_VERIFY_STATUS='NOPASS'")
				.append(" WHERE EXISTS (").append(existsSql).append(") ").append(" and ").append(addBankFilter);
		StringBuilder correctDataSql = new StringBuilder("UPDATE " + tablename + " t SET t.DIS_VERIFY_STATUS='PASS' ")
				.append(" WHERE NOT EXISTS (").append(existsSql).append(") and").append(filter).append(" and ").append(addBankFilter);
		int errorDataCount = JdbcSupportDAO.getJdbcTemplate().update(errorDataSql.toString(),
				new Object[] { templateId, dataDate });
		JdbcSupportDAO.getJdbcTemplate().update(correctDataSql.toString(), new Object[] { templateId, dataDate });

		// 数据模板校验
		if (!StringUtil.isBlank(template.getTargetFilter())) {
			Map<String, String> param = new HashMap<String, String>();
			// The target filter's placeholders are filled against an empty map.
			String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), param);
			String keyMatchSql = "";
			// The key expression is split at ||','|| into aliased columns and turned into equality
			// pairs, e.g. t.A||','||t.B gives t.A=b.A AND t.B=b.B AND . On MySQL the CONCAT(...)
			// expression does not split and is compared whole.
			String[] keys = expressionKeys.split("\\|\\|','\\|\\|");
			for (String k : keys) {

				keyMatchSql += k + "=" + k.replace("t.", "b.") + " AND ";

			}
			// MySQL does not allow the UPDATE target to be read directly in its own subquery, so
			// the inner rows come from a derived table b.
			if (isMysql) {
				String updateVerifyStatusSql = "UPDATE " + tablename + " t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS"
						+ " (SELECT 1 FROM (SELECT * FROM " + tablename + " WHERE " + filter + ") b WHERE "
						+ keyMatchSql + filter + " AND " + targetFilter + ") " + "AND " + filter + " and "
						+ addBankFilter;
				int filterCount = JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatusSql, new Object[] { dataDate });

				if (0 < filterCount) {
					String filterBrief = template.getFilterBrief();
					JdbcSupportDAO.getJdbcTemplate()
							.update(saveVerifyValuesSql,
									new Object[] { templateId, dataDate, "", userID, "",
											StringUtil.isBlank(filterBrief) ? "有【" + filterCount + "】条数据不符合模板设置抽取数据过滤条件！"
													: filterBrief,
											"", rootKey, parentKey });
				}
			} else {
				// Other databases read the table unaliased in the subquery, so the b. prefixes are
				// dropped and each pair compares the outer row to the inner one, e.g. t.A=A.
				keyMatchSql = keyMatchSql.replace("b.", "");
				String updateVerifyStatusSql = "UPDATE " + tablename + " t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS"
						+ " (SELECT 1 FROM " + tablename + " WHERE " + keyMatchSql + filter + " AND " + targetFilter
						+ ") " + "AND " + filter + " and " + addBankFilter;
				int filterCount = JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatusSql, new Object[] { dataDate });

				if (0 < filterCount) {
					String filterBrief = template.getFilterBrief();
					JdbcSupportDAO.getJdbcTemplate()
							.update(saveVerifyValuesSql,
									new Object[] { templateId, dataDate, "", userID, "",
											StringUtil.isBlank(filterBrief) ? "有【" + filterCount + "】条数据不符合模板设置抽取数据过滤条件！"
													: filterBrief,
											"", rootKey, parentKey });
				}
			}
		}

		// For sublist templates every live row of the date is scanned again and its child data
		// verified through verifySublist.
		List<DisTemplateColumn> sublistCols = template.getSublistCols();
		if (!sublistCols.isEmpty()) {
			JdbcSupportDAO.getJdbcTemplate().query(sql, new Object[] { dataDate }, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					Map<String, Object> data = new HashMap<String, Object>();
					for (DisTemplateColumn col : columnList) {
						String colName = col.getColumnId();
						data.put(colName, rs.getObject(colName));
					}
					verifySublist(sublistCols, tablename, dataDate, rootKey, data);
				}
			});
		}

		return errorDataCount;
	}

	/**
	 * 校验子表数据
	 * 
	 * @param sublistCols
	 * @param tableName
	 * @param dataDate
	 * @param rootKey
	 * @param data
	 */
	private int verifySublist(List<DisTemplateColumn> sublistCols, String tableName, String dataDate, String rootKey,
			Map<String, Object> data) {
		// For each sublist column, the row's value serves as the parent key and the column's
		// item-type argument as the child template id. The child is verified with the incoming
		// root key, or with this value at the top level. Parent rows with child results are then
		// marked NOPASS. The child error counts are summed and returned.
		int errorDataCount = 0;
		for (DisTemplateColumn col : sublistCols) {
			if (col.isSublistColumn()) {
				// Cast to String, so the sublist column's value must be text.
				String sublistKey = (String) data.get(col.getColumnId());
				String realRootKey = null == rootKey ? sublistKey : rootKey;
				errorDataCount += verify(col.getItemTypeArguments(), dataDate, null, realRootKey, sublistKey);
				StringBuilder updateSql = new StringBuilder();
				//有异常结果则更新数据状态字段
				updateSql.append("UPDATE ").append(tableName).append(" t  SET DIS_VERIFY_STATUS='NOPASS' WHERE")
						.append(" DIS_DATA_DATE=? ")
						.append(" AND EXISTS (SELECT 1 FROM DIS_VERIFY_INFO WHERE DATA_DATE=t.DIS_DATA_DATE")
						.append(" AND PARENT_KEY=?) AND ").append(col.getColumnId()).append("=?");
				// sublistKey is bound twice: as PARENT_KEY of the results and as the column value
				// that selects the parent row.
				JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString(), new Object[] { dataDate, sublistKey, sublistKey });
			}
		}
		return errorDataCount;
	}

	private void prepareVerifyInfo(List<DisTemplateColumn> columnList, StringBuilder expressionKeys,
			List<Object[]> colVerifys, boolean isMysql) {
		// Reads the DIS_VALIDATION dictionary once; a column's verify type must exist there, and
		// its V1 selects regex or service with V2 as the pattern or bean name. One column can
		// contribute both a script and a dictionary check.
		Map<String, Map<String, Object>> dictMap = dictionaryService.getDictMapFromCache("DIS_VALIDATION");
		for (DisTemplateColumn column : columnList) {
			String columnId = column.getColumnId();
			String verifyScript = column.getVerifyScript();
			if (!StringUtil.isBlank(verifyScript)) {
				colVerifys.add(new Object[] { column, verifyScript, "script" });
			}
			String verifyType = column.getVerifyType();
			if (!StringUtil.isBlank(verifyType)) {
				Map<String, Object> dict = dictMap.get(verifyType);
				if ("regex".equals(dict.get("V1"))) {
					verifyScript = (String) dict.get("V2");
					if (!StringUtil.isBlank(verifyScript)) {
						colVerifys.add(new Object[] { column, verifyScript, "regex", dict.get("value") });
					}
				} else if ("service".equals(dict.get("V1"))) {
					verifyScript = (String) dict.get("V2");
					if (!StringUtil.isBlank(verifyScript)) {
						colVerifys.add(new Object[] { column, verifyScript, "service" });
					}
				}
			}
			// Key columns are joined in column-list order, the same order the Java scan uses for
			// DATA_KEY; MySQL builds CONCAT arguments, other databases use || concatenation.
			if (column.businessKey()) {
				if (isMysql) {
					expressionKeys.append(",',',").append("t.").append(columnId);
				} else {
					expressionKeys.append("t.").append(columnId).append("||").append("','").append("||");
				}
			}
		}
		// Trims the separator: on MySQL the leading ,',', (5 characters) is cut and the list
		// wrapped, e.g. CONCAT(t.A,',',t.B); otherwise the trailing ||','|| (7 characters) is cut,
		// e.g. t.A||','||t.B.
		if (isMysql) {
			expressionKeys.delete(0, 5).insert(0, "CONCAT(").append(")");
		} else {
			expressionKeys.delete(expressionKeys.length() - 7, expressionKeys.length());
		}
	}

	/**
	 * 获取补录模板附加List配置
	 * 
	 * @param templateId
	 * @return
	 */
	private List<DisTemplateColumn> getTemplateInfo(String templateId) {

		// Builds the ten workflow and audit columns added to every template. All are non-key,
		// read-only, in the hidden group and flagged N for bTNameCol. Display names and the status
		// column's order can be overridden per subsystem through JesConfig keys prefixed with
		// ssId.
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();

		DisTemplateColumn disFlowStatusCol = new DisTemplateColumn();
		DisTemplateColumn disCurrStepCol = new DisTemplateColumn();
		DisTemplateColumn disCurrInstCol = new DisTemplateColumn();
		DisTemplateColumn disPreOptUserCol = new DisTemplateColumn();
		DisTemplateColumn disPreOptDateCol = new DisTemplateColumn();
		DisTemplateColumn disPreStepCol = new DisTemplateColumn();
		DisTemplateColumn disCreateUserCol = new DisTemplateColumn();
		DisTemplateColumn disCreateDateCol = new DisTemplateColumn();
		DisTemplateColumn disModifyUserCol = new DisTemplateColumn();
		DisTemplateColumn disModifyDateCol = new DisTemplateColumn();
		// 配置了状态字典时，状态列以下拉框展示
		DisExtSingleConfig disExtSingleConfig = getDisExtSingleConfigById(templateId);
		// V1 of the extra config names a status dictionary; only a non-empty dictionary turns the
		// status column into a combo bound to it.
		if(null != disExtSingleConfig && StringUtil.isNotBlank(disExtSingleConfig.getV1())){
			String dictId = disExtSingleConfig.getV1();
			List<Map<String, Object>> dictlist = this.dictionaryService.getDictListFromCache(dictId);
			if(null != dictlist && dictlist.size() > 0){
				disFlowStatusCol.setItemType("combo");
				disFlowStatusCol.setItemTypeArguments(dictId);
			}
		}
		
		
		// The subsystem id prefixes every config key below, e.g. ssId GRZH reads
		// GRZH.DIS_CURR_STEP_CNAME.
		String ssId = this.commonMapper.getTemplateInfo(templateId).getSsId();
		disFlowStatusCol.setBusinessKey("N");
		disFlowStatusCol.setColumnId("DIS_FLOW_STATUS");
		disFlowStatusCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_FLOW_STATUS_CNAME", "状态"));
		disFlowStatusCol.setBankColumn("N");
		disFlowStatusCol.setbTNameCol("N");
		disFlowStatusCol.setDataDateColumn("N");
		disFlowStatusCol.setValueType("S");
		disFlowStatusCol.setEditable("N");
		disFlowStatusCol.setDisplayInList("Y");
		// The configured order is read as a long and narrowed to int.
		disFlowStatusCol.setViewOrder((int) JesConfig.getConfigValue(ssId+".ORDER_DIS_FLOW_STATUS",1000008L));
		disFlowStatusCol.setMaxLength(20);
		disFlowStatusCol.setItemGroup("hidden");

		disCurrStepCol.setColumnId("DIS_CURR_STEP");
		disCurrStepCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_CURR_STEP_CNAME", "当前步骤"));
		disCurrStepCol.setBusinessKey("N");
		disCurrStepCol.setBankColumn("N");
		disCurrStepCol.setbTNameCol("N");
		disCurrStepCol.setDataDateColumn("N");
		disCurrStepCol.setValueType("S");
		disCurrStepCol.setEditable("N");
		disCurrStepCol.setDisplayInList("Y");
		disCurrStepCol.setViewOrder(10000091);
		disCurrStepCol.setMaxLength(20);
		disCurrStepCol.setItemGroup("hidden");

		disCurrInstCol.setColumnId("DIS_CURR_INST");
		disCurrInstCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_CURR_INST_CNAME", "当前机构"));
		disCurrInstCol.setBusinessKey("N");
		disCurrInstCol.setBankColumn("N");
		disCurrInstCol.setbTNameCol("N");
		disCurrInstCol.setDataDateColumn("N");
		disCurrInstCol.setValueType("S");
		disCurrInstCol.setEditable("N");
		disCurrInstCol.setDisplayInList("Y");
		disCurrInstCol.setViewOrder(1000012);
		disCurrInstCol.setMaxLength(20);
		disCurrInstCol.setItemGroup("hidden");

		disPreOptUserCol.setColumnId("DIS_PRE_OPT_USER");
		disPreOptUserCol.setColumnName(JesConfig.getConfigValue(ssId+".DIS_PRE_OPT_USER_CNAME", "上一操作人"));
		disPreOptUserCol.setBusinessKey("N");
		disPreOptUserCol.setBankColumn("N");
		disPreOptUserCol.setbTNameCol("N");
		disPreOptUserCol.setDataDateColumn("N");
		disPreOptUserCol.setValueType("S");
		disPreOptUserCol.setEditable("N");
		disPreOptUserCol.setDisplayInList("Y");
		disPreOptUserCol.setViewOrder(1000011);
		disPreOptUserCol.setMaxLength(20);
		disPreOptUserCol.setItemGroup("hidden");

		disPreOptDateCol.setColumnId("DIS_PRE_OPT_DATE");
		disPreOptDateCol.setColumnName(JesConfig.getConfigValue(ssId+".DIS_PRE_OPT_DATE_CNAME", "上一操作时间"));
		disPreOptDateCol.setBusinessKey("N");
		disPreOptDateCol.setBankColumn("N");
		disPreOptDateCol.setbTNameCol("N");
		disPreOptDateCol.setItemType("datefield");
		disPreOptDateCol.setItemTypeArguments("Y-m-d");
		disPreOptDateCol.setDataDateColumn("N");
		disPreOptDateCol.setValueType("S");
		disPreOptDateCol.setEditable("N");
		disPreOptDateCol.setDisplayInList("Y");
		disPreOptDateCol.setViewOrder(1000012);
		disPreOptDateCol.setMaxLength(20);
		disPreOptDateCol.setItemGroup("hidden");

		disPreStepCol.setColumnId("DIS_PRE_STEP");
		disPreStepCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_PRE_STEP_CNAME", "上一步骤"));
		disPreStepCol.setBusinessKey("N");
		disPreStepCol.setBankColumn("N");
		disPreStepCol.setbTNameCol("N");
		disPreStepCol.setDataDateColumn("N");
		disPreStepCol.setValueType("S");
		disPreStepCol.setEditable("N");
		disPreStepCol.setDisplayInList("Y");
		disPreStepCol.setViewOrder(1000013);
		disPreStepCol.setMaxLength(20);
		disPreStepCol.setItemGroup("hidden");

		disCreateUserCol.setColumnId("DIS_CREATE_USER");
		disCreateUserCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_CREATE_USER_CNAME", "创建人"));
		disCreateUserCol.setBusinessKey("N");
		disCreateUserCol.setBankColumn("N");
		disCreateUserCol.setbTNameCol("N");
		disCreateUserCol.setDataDateColumn("N");
		disCreateUserCol.setValueType("S");
		disCreateUserCol.setEditable("N");
		disCreateUserCol.setDisplayInList("Y");
		disCreateUserCol.setViewOrder(1000014);
		disCreateUserCol.setMaxLength(20);
		disCreateUserCol.setItemGroup("hidden");

		disCreateDateCol.setColumnId("DIS_CREATE_DATE");
		disCreateDateCol.setColumnName(JesConfig.getConfigValue(ssId+".DIS_CREATE_DATE_CNAME", "创建时间"));
		disCreateDateCol.setBusinessKey("N");
		disCreateDateCol.setBankColumn("N");
		disCreateDateCol.setbTNameCol("N");
		disCreateDateCol.setItemType("datefield");
		disCreateDateCol.setItemTypeArguments("Y-m-d");
		disCreateDateCol.setDataDateColumn("N");
		disCreateDateCol.setValueType("S");
		disCreateDateCol.setEditable("N");
		disCreateDateCol.setDisplayInList("Y");
		disCreateDateCol.setViewOrder(1000009);
		disCreateDateCol.setMaxLength(20);
		disCreateDateCol.setItemGroup("hidden");

		disModifyUserCol.setColumnId("DIS_MODIFY_USER");
		disModifyUserCol.setColumnName(JesConfig
				.getConfigValue(ssId+".DIS_MODIFY_USER_CNAME", "修改人"));
		disModifyUserCol.setBusinessKey("N");
		disModifyUserCol.setBankColumn("N");
		disModifyUserCol.setbTNameCol("N");
		disModifyUserCol.setDataDateColumn("N");
		disModifyUserCol.setValueType("S");
		disModifyUserCol.setEditable("N");
		disModifyUserCol.setDisplayInList("Y");
		disModifyUserCol.setViewOrder(1000015);
		disModifyUserCol.setMaxLength(20);
		disModifyUserCol.setItemGroup("hidden");

		disModifyDateCol.setColumnId("DIS_MODIFY_DATE");
		disModifyDateCol.setColumnName(JesConfig.getConfigValue(ssId+".DIS_MODIFY_DATE_CNAME", "修改时间"));
		disModifyDateCol.setBusinessKey("N");
		disModifyDateCol.setBankColumn("N");
		disModifyDateCol.setbTNameCol("N");
		disModifyDateCol.setItemType("datefield");
		disModifyDateCol.setItemTypeArguments("Y-m-d");
		disModifyDateCol.setDataDateColumn("N");
		disModifyDateCol.setValueType("S");
		disModifyDateCol.setEditable("N");
		disModifyDateCol.setDisplayInList("Y");
		disModifyDateCol.setViewOrder(1000016);
		disModifyDateCol.setMaxLength(20);
		disModifyDateCol.setItemGroup("hidden");

		cols.add(disFlowStatusCol);
		cols.add(disCurrStepCol);
		cols.add(disCurrInstCol);
		cols.add(disCreateUserCol);
		cols.add(disCreateDateCol);
		cols.add(disModifyUserCol);
		cols.add(disModifyDateCol);

		cols.add(disPreStepCol);
		cols.add(disPreOptUserCol);
		cols.add(disPreOptDateCol);

		return cols;
	}

	/**
	 * 更新数据工作流状态信息
	 * 
	 * @param currActionContext
	 * @return
	 */
	public int updateFlow(ActionContext currActionContext) {

		// Moves one row to the action's target step. It reads the flow, step and action ids, the
		// audit values and each business-key column from the context, looks up the Action, and
		// runs one UPDATE built by getUpdateSql. Returns 1 on success; it returns 0 when the
		// template has no business key or the SQL throws.
		String flowId = (String) currActionContext.get("FLOW_ID");
		String fromStepId = (String) currActionContext.get("STEP_ID");
		String actionId = (String) currActionContext.get("ACTION_ID");
		// The previous operator and time are the last modifier, or the creator when the row was
		// never modified.
		String disPreOptDate = getPreInfo((String) currActionContext.get("DIS_MODIFY_DATE"),
				(String) currActionContext.get("DIS_CREATE_DATE"));
		String disPreOptUser = getPreInfo((String) currActionContext.get("DIS_MODIFY_USER"),
				(String) currActionContext.get("DIS_CREATE_USER"));

		String templateId = (String) currActionContext.get("TEMPLATE_ID");
		Action action = this.flowService.getAction(flowId, fromStepId, actionId);

		StringBuffer sb = new StringBuffer();

		DisTemplateInfo template = getTemplate(templateId);

		List<DisTemplateColumn> tempCols = template.getDisTemplateColumn();
		String bussinessTableName = template.getBussinessTName();

		for (DisTemplateColumn col : tempCols) {
			if (col.businessKey()) {
				String colName = col.getColumnId();
				// Key values are cast to String, so the context must hold them as text; a missing
				// key inlines the text null.
				String value = (String) currActionContext.get(colName);
				sb.append(" and " + colName + " = '" + String.valueOf(value).replace("'", "''") + "'");
			}
		}

		// Without a key condition the UPDATE would reach every row, so nothing is run.
		if (sb.length() == 0) {
			return 0;
		}

		try {
			JdbcSupportDAO.getJdbcTemplate().execute(
					getUpdateSql(bussinessTableName, disPreOptUser, disPreOptDate, action, sb));
			return 1;
		} catch (Exception e) {
			logger.error("updateFlow(ActionContext)", e);
			return 0;
		}
	}

	/**
	 * Returns the first non-empty of value and fallback, else an empty string, e.g. (empty,
	 * creator) returns creator.
	 */
	public String getPreInfo(String value, String fallback) {
		if (!StringUtil.isEmpty(value)) {
			return value;
		}
		if (!StringUtil.isEmpty(fallback)) {
			return fallback;
		}
		return "";
	}

	/**
	 * Sets status, target step, institution, previous step and operator, and modifier from the
	 * Action and the login; sb supplies the and-joined key conditions placed after WHERE (1=1).
	 */
	private String getUpdateSql(String businessTableName, String disPreOptUser, String disPreOptDate, Action action,
			StringBuffer sb) {
		String disModifyUser = LoginManager.getUserId();
		String disCurrInst = LoginManager.getLogin().getInstId();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE " + businessTableName.toLowerCase() + " SET ");
		sql.append("DIS_FLOW_STATUS = '" + action.getStatusAlias() + "',");
		sql.append("DIS_CURR_STEP = '" + action.getToStepId() + "',");
		sql.append("DIS_CURR_INST = '" + disCurrInst + "',");
		sql.append("DIS_PRE_OPT_USER = '" + (StringUtil.isEmpty(disPreOptUser) ? "" : disPreOptUser.replace("'", "''")) + "',");
		sql.append("DIS_PRE_OPT_DATE = '" + (StringUtil.isEmpty(disPreOptDate) ? "" : disPreOptDate.replace("'", "''")) + "',");
		sql.append("DIS_PRE_STEP = '" + action.getFromStepId() + "',");
		sql.append("DIS_MODIFY_USER = '" + disModifyUser + "',");
		sql.append("DIS_MODIFY_DATE = '" + DateUtil.getNowTime() + "'");

		sql.append(" WHERE (1=1)");

		sql.append(sb);

		return sql.toString();
	}

	/**
	 * Runs the template's own select SQL. makeSqlCondition merges the request filters in,
	 * sqlFilter is appended as is, and getPagingSQL pages it for the current database. A failing
	 * query is logged and yields null instead of throwing.
	 */
	public List<Map<String, Object>> getDataList(DisTemplateInfo template, Map<String, String> requestParams, int start,
			int limit, String sqlFilter) {

		String selectSql = template.getSelecteSql();
		String querySql = JdbcUtil.makeSqlCondition(requestParams, selectSql, true) + sqlFilter;

		querySql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), querySql, start, limit);

		List<Map<String, Object>> resultData = null;
		try {
			resultData = JdbcSupportDAO.getJdbcTemplate().queryForList(querySql);
		} catch (DataAccessException e) {
			logger.error("模板id:" + template.getTemplateId() + ",配置sql有误", e);
		}
		return resultData;
	}

	/**
	 * Counts with the same condition and filter as getDataList but unpaged, as a derived table
	 * aliased c; errors reach the caller.
	 */
	public int getDataCount(String selectSql, Map<String, String> requestParams, String sqlFilter) {

		String querySql = JdbcUtil.makeSqlCondition(requestParams, selectSql, true);

		String sql = "select count(*) from ( " + querySql + sqlFilter + " ) c";

		return JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class);
	}

	public Map<String, Object> getConfigData(String tableName, String conditionStr) {
		// 只收集以 _KEY_QC0201 结尾的列
		String sql = "select * from " + tableName + " where " + conditionStr;
		
		// Rows are merged into one map, so with several matching rows the last row's values win; a
		// query failure is logged and leaves the map empty.
		Map<String,Object> result = new HashMap<String, Object>();
		
		try {
			List<Map<String, Object>> selectResult = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
			
			for (Map<String, Object> map : selectResult) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if(entry.getKey().endsWith("_KEY_QC0201")){
						result.put(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (Exception e) {
			logger.error("数据查询失败", e);
		}
		return result;
	}
}
