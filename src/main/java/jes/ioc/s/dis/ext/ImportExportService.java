/*
 * Imports uploaded Excel workbooks, or zip archives of them, into a template-driven business table
 * on a background thread, and reports progress to an online log keyed by threadId. Each file's
 * first sheet is mapped to template columns by its header row, optionally validated, and
 * batch-inserted into a staging table. Sub-list columns pull matching rows from a sheet named
 * after the column into per-column staging tables. Generated SQL then moves staged rows into the
 * business table according to opType (add, update, merge or replace) and into the child tables. At
 * the end the staging tables are dropped, or only emptied when the configured mode uses fixed
 * tables.
 */
package jes.ioc.s.dis.ext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import jes.dis.tools.InitValueTool;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.entity.Inst;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.utils.DateUtil;
import jes.utils.InputStreamUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.vine.entity.Action;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 数据导入导出业务处理类
 */
@Service
public class ImportExportService {

	/** 批量执行的最大记录数 **/
	private static final int BATCH_SIZE = 1000;

	private final static Logger logger = Logger.getLogger(DisDataWriteSubService.class);

	@Autowired
	private DictionaryService dictionaryService;// 字典表sevice

	/**
	 * Supplies the main template (columns, business keys, flags) by template id; sub-list
	 * templates are fetched through commonService instead.
	 */
	@Autowired
	private DisExtSingleConfigService disExtSingleConfigService;

	@Autowired
	private OnlineLogService onlineLogService;

	/**
	 * Executes the import Runnable, so disExtThreadUpload returns once the first log line is
	 * written and the work is queued.
	 */
	@Autowired
	private AsynRunner asynRunner;

	/**
	 * Passed to Login.getCachedBank to resolve bank names written in the file into institution
	 * ids.
	 */
	@Autowired
	private InstMapper instMapper;

	/**
	 * Looks up sub-list templates by the id stored in a column's itemTypeArguments, and checks for
	 * existing business records when building insert data.
	 */
	@Autowired
	private DisCommonService commonService;

	/**
	 * Used with actionService only when a flowId is given, while the insert statement is built.
	 */
	@Autowired
	private FlowService flowService;
	/**
	 * The first action returned for the flow and step supplies the DIS_FLOW_STATUS value of newly
	 * inserted rows.
	 */
	@Autowired
	private ActionService actionService;

	/**
	 * EXCEL数据导入
	 * 
	 * @param templateId 模板ID
	 * @param bankId 填报机构
	 * @param dataDate 数据日期
	 * @param opType 数据导入的操作类型
	 * @param file 上传的文件
	 * @param ssId 当前子系统主键
	 * @param threadId 唯一标识
	 */
	public void disExtThreadUpload(final String templateId, final String bankId, final String dataDate,
			final String opType, final File file, final String ssId, final String threadId, final String dataCheck,
			boolean hasDis, String fromStepId, String stepId, String flowId) {

		// Read on the calling thread because the worker thread has no login of its own; the
		// runnable reinstalls it before calling anything that reads LoginManager.
		final Login login = LoginManager.getLogin();
		// 在日志信息表塞入一条即将准备执行导入的信息
		onlineLogService.insertOnlineLog(threadId, "准备执行数据导入，请稍候！", LoginManager.getUserId());
		// 以异步线程执行导入动作
		asynRunner.run(new Runnable() {

			// Everything below runs on the AsynRunner thread. Only failures inside the two file
			// branches are caught and logged; a failure in the template lookup or in creating the
			// main staging table leaves run before any file is read.
			@Override
			public void run() {

				// Taken from the captured login so that log lines name the uploading user even
				// before setLogin runs.
				String userId = login.getUserId();
				/** 存放子列表数据对应的临时表（tempTableName - templateId） **/
				Map<String, Map<String, String>> subTables = new HashMap<String, Map<String, String>>();

				// Holds either a per-upload table that is created and later dropped, or a fixed
				// shared table that is only emptied; every staging, save and cleanup step receives
				// this one name.
				String tempTableName = null;
				LoginManager.setLogin(login);// 某些条件下需要拿登陆人用户ID，因此将主线程的登陆信息放到异步上
				// 第一步：查询出导入数据的模板根据模板ID
				DisTemplateInfo template = disExtSingleConfigService.getTemplate(templateId);
				// 第二步：得到所有字段的信息
				List<DisTemplateColumn> physColumns = template.getPhysColumns();
				// 第三步：是否校验数据
				boolean importcCheck = "Y".equals(dataCheck);
				// 第四步：是否使用临时表导入，是则创建临时表
				boolean hasTempTable = "Y".equals(JesConfig.getConfigValue(ssId + ".DIS_IMPORT_BY_TEMP_TABEL", "Y"));
				// The ssId-prefixed config key defaults to Y. With N, the fixed table dis_import_
				// followed by the lowercased template id is used; nothing here creates it, so it
				// has to exist beforehand.
				if (hasTempTable) {
					// The name joins the user id and a short timestamp and is then lowercased, for
					// example t_u01_ followed by the timestamp for user U01, so uploads by
					// different users, or at different times, get separate tables.
					tempTableName = ("t_" + LoginManager.getUserId() + "_" + DateUtil.getShortTimeStamp()).toLowerCase();
					createTempTable(tempTableName, template, threadId);
				} else {
					tempTableName = "dis_import_" + templateId.toLowerCase();
				}
				// 第五步：解析所有的字段信息找到所有的子表字段
				for (DisTemplateColumn column : physColumns) {
					// A sub-list column names its child template in itemTypeArguments; columns of
					// that item type with empty arguments are treated as plain columns.
					if ("sublistwinfield".equals(column.getItemType())
							&& StringUtil.isNotEmpty(column.getItemTypeArguments())) {
						Map<String, String> subTable = new HashMap<String, String>();
						// The column id becomes the map key, the suffix of the child staging table
						// and the name of the workbook sheet that holds the child rows.
						String columnId = column.getColumnId();
						// 创建临时表名
						String subTName = tempTableName + "_" + columnId;
						// 取得弹出窗口表模板的主键
						String templateId2 = column.getItemTypeArguments();
						// 根据主键得到子表的模板
						DisTemplateInfo template2 = commonService.getTemplate(templateId2);
						// 第六步：创建子表临时表
						if (hasTempTable) {
							// Child staging tables are created one by one, so on failure subTables
							// holds only the ones created for earlier columns, and those are the
							// only ones dropped along with the main table.
							try {
								createTempTable(subTName, template2, threadId);
							} catch (DataAccessException e) {
								// 子表临时表建不成：删去已建的临时表与上传的文件
								clearTempTable(hasTempTable, tempTableName, threadId);
								clearTempSubTable(hasTempTable, subTables, threadId);
								file.delete();
								throw e;
							}
						}
						// The TEMPTABLENAME and TEMPID keys are read back by saveToTempSubTable,
						// updateSubReportData and clearTempSubTable.
						subTable.put("TEMPTABLENAME", subTName.toLowerCase());// 存放子列表对应的临时表名称
						subTable.put("TEMPID", templateId2);// 存放子列表对应的模板ID
						subTables.put(columnId, subTable);// 存放子表
					}
				}
				// From here on, each failure is caught within its branch, so the cleanup after the
				// branches always runs.
				onlineLogService.insertOnlineLog(threadId, "开始执行数据导入！", userId);
				// 第七步：开始导入文件
				if (1 < file.getName().indexOf(".zip")) {
					FileInputStream fis = null;
					ZipInputStream zis = null;
					boolean allResult = true;
					try {
						fis = new FileInputStream(file);
						zis = new ZipInputStream(fis);
						// Entry numbers shown in the log start at 0 here, while the single-file
						// branch passes 1.
						int i = 0;
						// Each getNextEntry positions the stream at the start of that entry's
						// data, so the read below returns only that entry's bytes.
						ZipEntry zipEntry = zis.getNextEntry();
						onlineLogService.insertOnlineLog(threadId, "文件：" + file.getName() + "开始导入临时存储空间：["
								+ tempTableName + "]", userId);
						// 循环总共的文件的个数
						while (null != zipEntry) {
							// The entry is buffered in memory because the workbook is read from a
							// separate stream, which leaves the zip stream free to move to the
							// next entry.
							byte[] xlsBytes = InputStreamUtil.inputStreamTOByte(zis);
							// 将文件转换成ReportData
							if (!excelToReportData(new ByteArrayInputStream(xlsBytes), subTables, templateId,
									bankId, dataDate, threadId, zipEntry.getName(), i, tempTableName, hasDis,
									importcCheck, hasTempTable)) {
								// A failed entry does not stop the loop. The remaining entries are
								// still parsed and staged, but nothing is saved to the business
								// table, and the staged rows are removed by the cleanup at the
								// end.
								allResult = false;
							}
							i++;
							zipEntry = zis.getNextEntry();// 取得下一个文件，当文件取完时会返回null
						}
						// Saving happens only once every entry has parsed, validated and staged
						// without error, so one bad file keeps the whole archive out of the
						// business table.
						if (allResult) {
							onlineLogService.insertOnlineLog(threadId, "文件全部导入临时存储空间：[" + tempTableName
									+ "]成功", userId);
							// 进行数据保存操作
							onlineLogService.insertOnlineLog(threadId, "数据开始执行[" + opType + "]操作", userId);
							// In this branch the main rows are written before the child rows; the
							// single-file branch runs the two steps in the opposite order.
							saveReportData2(templateId, bankId, dataDate, opType, tempTableName, threadId, hasDis,
									fromStepId, stepId, flowId);
							// 更新子表数据
							updateSubReportData(template, threadId, subTables, stepId);

							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">" + "文件："
									+ file.getName() + "导入完毕！" + "</span>", userId);
						}
					} catch (Exception e) {
						// Exceptions from the save steps also land here and are only logged. The
						// staging tables are still cleaned up after the branch.
						logger.error("数据导入失败templateId【" + templateId + "】,bankId【" + bankId + "】,dataDate【"
								+ dataDate + "】,opType【" + opType + "】：", e);
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">" + "数据导入失败templateId【"
								+ templateId + "】,bankId【" + bankId + "】,dataDate【" + dataDate + "】,opType【" + opType
								+ "】：" + "</span>", userId);
					} finally {

						// Closing the ZipInputStream also closes the FileInputStream it wraps; the
						// second close that follows has no further effect.
						try {
							if (null != zis) {
								zis.close();// 关闭资源
							}
							if (null != fis) {
								fis.close();// 关闭资源
							}
						} catch (IOException e) {
						}
						try {
							// The uploaded file is removed whether the import succeeded or failed.
							file.delete();// 删除上传的文件
						} catch (Exception e) {
						}
					}
				} else {
					FileInputStream fis = null;
					try {
						// A single workbook is read straight from the file stream without being
						// copied to memory first.
						fis = new FileInputStream(file);
						onlineLogService.insertOnlineLog(threadId, "开始解析文件", userId);
						// When parsing, validation or staging fails, excelToReportData has already
						// logged the reason and returns false, and neither save step runs.
						if (excelToReportData(fis, subTables, templateId, bankId, dataDate, threadId, file.getName(),
								1, tempTableName, hasDis, importcCheck, hasTempTable)) {
							onlineLogService.insertOnlineLog(threadId, "数据开始执行[" + opType + "]操作", userId);
							// Child rows are inserted before the main rows here.
							updateSubReportData(template, threadId, subTables, stepId);
							saveReportData2(templateId, bankId, dataDate, opType, tempTableName, threadId, hasDis,
									fromStepId, stepId, flowId);
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">" + "文件："
									+ file.getName() + "导入完毕！" + "</span>", userId);
						}
					} catch (Exception e) {
						// Exceptions raised while saving are reported together with a stack trace
						// cut to at most 1000 characters.
						logger.error("导入文件解析失败:", e);
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">" + "文件："
								+ file.getName() + "导入失败！" + "</span>" + //
								StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000), userId);
					} finally {
						try {
							if (null != fis) {
								fis.close();// 关闭资源
							}
						} catch (IOException e) {
						}
						try {
							file.delete();// 删除上传的文件
						} catch (Exception e) {
						}
					}
				}
				// Drops the per-upload tables, or empties the fixed ones, after either branch.
				// Child staging tables are handled in the same mode as the main one.
				clearTempTable(hasTempTable, tempTableName, threadId);
				// 清除子表对应的临时表数据
				clearTempSubTable(hasTempTable, subTables, threadId);
			}
		});

	}
	
	
	/**
	 * 描述：excel文件校验，没有错误的数据放入临时表
	 * 
	 * @param threadId
	 * @param fileName
	 * @param i
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param importcCheck
	 * @param hasDis
	 * @param tempTableName
	 * @param hasTempTable
	 * @param data
	 * @param tempTemplate
	 */
	private void importCheckExcel(String threadId, String fileName, int i, String templateId, String bankId, String dataDate, boolean importcCheck, boolean hasDis, String tempTableName, boolean hasTempTable, ReportData data, DisTemplateInfo tempTemplate){
		// Validates the parsed main rows against the template when importcCheck is set, and stages
		// them only if no message is returned. Without validation the rows are staged as they are.
		String userId = LoginManager.getUserId();
		try {
			if (importcCheck) {
				// The same templateId that selected the columns is used here, so the validation
				// rules match the parsed columns.
				List<String> check = importCheck(templateId, data);
				// A validation failure logs the messages and then throws, so excelToReportData
				// returns false and the file is not saved. A DataAccessException propagates the
				// same way, after the log line.
				if(CollectionUtils.isEmpty(check)){
					// 把excel数据导入表中
					saveToTempTable(bankId, dataDate, threadId, fileName, i, tempTableName, hasDis, data, tempTemplate);
				}else {
					onlineLogService.insertOnlineLog(threadId, "第：" + i + "个文件" + fileName + "校验结果！", userId);
					for (String msg : check) {
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">" + msg + "</span>", userId);
					}
					throw new IllegalArgumentException("第" + i + "个文件" + fileName + "校验未通过");
				}
			}else {
				// 把excel数据导入表中
				saveToTempTable(bankId, dataDate, threadId, fileName, i, tempTableName, hasDis, data, tempTemplate);
			}
		} catch (DataAccessException e) {
			// Staging failures get a log line naming the staging table before the exception moves
			// on to excelToReportData's catch.
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：[" + tempTableName + "]导入失败."+ "</span>", userId);
			throw e;
		}
	}
	
	/**
	 * 
	 * 描述：常规子表校验，没有错误的数据放入子表临时表
	 * 
	 * @param threadId
	 * @param fileName
	 * @param i
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param importcCheck
	 * @param hasDis
	 * @param temptTableName
	 * @param hasTempTable
	 * @param value
	 * @param tempTemplate
	 */
	private void importCheckSubExcel(String threadId, String fileName, int i, String templateId, String bankId, String dataDate, boolean importcCheck, boolean hasDis, String temptTableName, boolean hasTempTable, ReportData value, DisTemplateInfo tempTemplate) {
		// Same flow as importCheckExcel, but for one sub-list's rows, using the child template and
		// the child staging table.
		String userId = LoginManager.getUserId();
		try {
			if (importcCheck) {
				List<String> check = importCheck(templateId, value);
				if(CollectionUtils.isEmpty(check)){
					// 把excel数据导入子表临时表中
					saveToTempSubTable2(threadId, fileName, i, bankId, dataDate, temptTableName, hasDis, value, tempTemplate);
				}else {
					// The log line names the child template's table, not the staging table, so
					// that the user can tell which sub-list failed.
					onlineLogService.insertOnlineLog(threadId, "EXCEL文件：" + tempTemplate.getTableName() + "表信息导入失败！", userId);
					for (String msg : check) {
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">" + msg + "</span>", userId);
					}
					// On validation failure this sub table is emptied or dropped at once. When it
					// is dropped, the final cleanup drops it again and dropTempTable only logs
					// that error. The file is then refused, as for the main sheet.
					clearTempTable(hasTempTable, temptTableName, threadId);
					throw new IllegalArgumentException("第" + i + "个文件" + fileName + "子表校验未通过");
				}
			}else{
				// 把excel数据导入子表临时表中
				saveToTempSubTable2(threadId, fileName, i, bankId, dataDate, temptTableName, hasDis, value, tempTemplate);
			}
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：[" + temptTableName + "]导入失败."+ "</span>", userId);
			throw e;
		}
		
	}
	
	/*
	 * 
	 * 执行子表更新操作
	 * 
	 * @param template
	 * @param threadId
	 * @param subTables
	 * @param stepId
	 */
	@Transactional
	private void updateSubReportData(DisTemplateInfo template, String threadId, Map<String, Map<String, String>> subTables, String stepId) {
		// 子表的updateSql语句
		String updateSql = null;
		// For each sub-list column, moves the staged child rows into the child business table. A
		// failure in one column is logged and the loop goes on with the next.
		String userId = LoginManager.getUserId();
		for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
			String temptTableName2 = entry.getValue().get("TEMPTABLENAME");
			try {
				// The outer entry gives only the staging table name, so the main template's
				// columns are scanned again to find the column, and from it the child template,
				// for this entry's key.
				for (DisTemplateColumn column : template.getPhysColumns()) {
					if ("sublistwinfield".equals(column.getItemType()) && column.getColumnId().equals(entry.getKey())
							&& StringUtil.isNotEmpty(column.getItemTypeArguments())) {
						// Counts staged rows by fetching a row of 1 for each one. The difference
						// from the inserted count is logged as ignored: for example, 10 staged and
						// 7 inserted gives 3 ignored.
						int rowCount = JdbcSupportDAO.getJdbcTemplate().queryForList("SELECT 1 FROM " + temptTableName2).size();
						String tempId2 = column.getItemTypeArguments();
						DisTemplateInfo tempTemplate = commonService.getTemplate(tempId2);
						// Built before the delete below but run after it, so child keys whose old
						// rows were deleted are free to be inserted again.
						updateSql = getUpdateSubReportSql(tempTemplate, temptTableName2);
						// Deletes the child rows of the keys in this file that no main-table row
						// outside the current step references, before the new children are inserted.
						JdbcSupportDAO.getJdbcTemplate().update("DELETE  FROM " + tempTemplate.getTableName().toLowerCase()
								+ " where SUBLIST_KEY not in (SELECT distinct "+ column.getColumnId() + " FROM " + template.getTableName()+ " WHERE DIS_CURR_STEP !='" + escapeSqlValue(stepId) + "'"
								+ " and " + column.getColumnId() + " is not null) and SUBLIST_KEY in (SELECT SUBLIST_KEY FROM " + temptTableName2 + ")");
						// Inserts only rows whose SUBLIST_KEY is not yet in the child table. Keys
						// still referenced from other steps keep their existing children, and
						// their new rows count as ignored.
						int updateRow = JdbcSupportDAO.getJdbcTemplate().update(updateSql);
						onlineLogService.insertOnlineLog(threadId, "子表" +temptTableName2+"更新了"+updateRow+"条数据", userId);
						onlineLogService.insertOnlineLog(threadId, "子表" +temptTableName2+"忽略了"+(rowCount-updateRow)+"条数据", userId);
					}
				}

			} catch (DataAccessException e) {
				// The log names the main table, while the online log line below names the child
				// staging table.
				logger.error("更子表"+template.getTableName()+"失败", e);
				onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">子表" + temptTableName2 + "更新失败</span>", userId);
			}
		}
	}
	
	/**
	 * 子表更新的sql语句
	 * @param tempTemplate
	 * @param tempTableName
	 * @return
	 */
	private String getUpdateSubReportSql(DisTemplateInfo tempTemplate, String tempTableName) {
		// Uses every column of the child template. The staging table was created from the business
		// table's structure, so these column names exist in both tables.
		List<DisTemplateColumn> list = tempTemplate.getDisTemplateColumn();
		StringBuffer columns = new StringBuffer();
		StringBuffer sql = new StringBuffer();
		for (DisTemplateColumn column : list) {
			// Each name is prefixed with a comma that substring(1) later removes. With no columns,
			// columns stays empty and substring(1) throws.
			columns.append("," + column.getColumnId());
		}
		
		sql.append("INSERT INTO ");
		sql.append(tempTemplate.getTableName());
		sql.append("(" + columns.substring(1));
		sql.append(") SELECT ");
		sql.append(columns.substring(1));
		sql.append(" FROM ");
		sql.append(tempTableName);
		// For columns A and B this produces INSERT INTO C(A,B) SELECT A,B FROM S r WHERE NOT
		// EXISTS (SELECT 1 FROM C t WHERE r.SUBLIST_KEY = t.SUBLIST_KEY), where C is the child
		// table and S the staging table.
		sql.append(" r WHERE NOT EXISTS (SELECT 1 FROM " + tempTemplate.getTableName() + " t WHERE r.SUBLIST_KEY = t.SUBLIST_KEY)");
		
		return sql.toString();
	}
	

	/**
	 * 创建临时表
	 * 
	 * @param tableName
	 *            临时表名称
	 * @param template
	 *            EXCEL数据模板
	 * @param threadId
	 *            用于获取在线日志的唯一标识
	 **/
	private void createTempTable(String tableName, DisTemplateInfo template, String threadId) {
		// Copies the structure of the template's business table into a new, empty table, so staged
		// rows have the same columns the later INSERT ... SELECT and UPDATE statements expect.
		String sql = null;
		
		// Lowercased here so that the logged name matches the name stored in subTables and later
		// dropped.
		tableName=tableName.toLowerCase();
		onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tableName + "]", LoginManager.getUserId());
		// DB2 uses CREATE TABLE ... LIKE. Other databases copy the column definitions through a
		// select whose condition 1=2 returns no rows.
		if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
			sql = "CREATE TABLE " + tableName + " LIKE " + template.getBussinessTName();
		} else {
			sql = "CREATE TABLE " + tableName + " AS SELECT * FROM " + template.getBussinessTName() + " WHERE 1=2";
		}

		try {
			JdbcSupportDAO.getJdbcTemplate().execute(sql);
			onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tableName + "]成功", LoginManager.getUserId());
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">创建临时存储空间失败：[" + tableName
					+ "],可能权限不足.</span>", LoginManager.getUserId());
			logger.error("createTempTable(String, DisTemplateInfo, String) - e=" + e, e);
			// Rethrown so that callers can remove any tables already created, or let the import
			// stop.
			throw e;
		}
	}
	
	
	//构建SqlUpdate需要的SQL
	private Object[] buildInsertSql(DisTemplateInfo template, boolean isTemp, String tempTableName, Boolean buffFlag)
	{
		// Builds the parameterised insert for main-row staging from every template column in
		// template order; buildInsertData must produce its values in the same order.
		List<DisTemplateColumn> phys = template.getDisTemplateColumn();
		List<Integer> argtypes = new ArrayList<Integer>();
		StringBuilder fields = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (DisTemplateColumn dtc : phys)
		{
			// Each column adds one placeholder and one JDBC type, so the SQL text and the type
			// array always have the same length.
			fields.append(",").append(dtc.getColumnId());
			vals.append(",?");
			argtypes.add(getArgType(dtc.getValueType())); //参数类型
		}
		// Drops the leading commas. With no columns the builders are empty and deleteCharAt(0)
		// throws.
		fields.deleteCharAt(0);
		vals.deleteCharAt(0);
		
		String sqlpat = "insert into {0}({1}) values ({2})";
		// With columns A and B and staging table S, the SQL is insert into S(A,B) values (?,?).
		String sql = sqlpat.replace("{0}", tempTableName).replace("{1}", fields.toString()).replace("{2}", vals.toString());
		// batch reads element 0 as the SQL string and element 1 as the int[] of types, so the
		// order of this array must stay fixed.
		return new Object[]{sql, buildArgtypes(argtypes)};
	}
	
	private Object[] buildInsertSql(DisTemplateInfo template, String tempTableName)
	{
		// Builds the child staging insert. It skips DIS_ columns, which buildSubInsertData skips
		// in the same way, so placeholders and values stay aligned.
		List<DisTemplateColumn> phys = template.getPhysColumns();
		List<Integer> argtypes = new ArrayList<Integer>();
		StringBuilder fields = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (DisTemplateColumn dtc : phys)
		{
			//排除DIS_开头的非业务字段
			if (!dtc.getColumnId().startsWith("DIS_"))
			{
				fields.append(",").append(dtc.getColumnId());
				vals.append(",?");
				argtypes.add(getArgType(dtc.getValueType())); //参数类型
			}
		}
		
		// The two key columns get literal values in the VALUES list rather than placeholders, so
		// the type array and each value row cover only the non-DIS_ columns.
		fields.append(",").append("DIS_DATA_DATE,DIS_BANK_ID");//补上主键中的数据日期和机构号
		// For columns SUBLIST_KEY and NAME the result is insert into
		// S(SUBLIST_KEY,NAME,DIS_DATA_DATE,DIS_BANK_ID) values (?,?,…) with the two fixed literals
		// at the end.
		vals.append(",").append("'2099-12-31','GLOBAL'");//将数据日期和归属的机构写死
		fields.deleteCharAt(0);
		vals.deleteCharAt(0);
		
		String sqlpat = "insert into {0}({1}) values ({2})";
		String sql = sqlpat.replace("{0}", tempTableName).replace("{1}", fields.toString()).replace("{2}", vals.toString());
		return new Object[]{sql, buildArgtypes(argtypes)};
	}
	
	/**
	 * Unboxes the collected types into the int[] that the BatchSqlUpdate constructor takes.
	 */
	private int[] buildArgtypes(List<Integer> argtypes){
		int[] t_arr = new int[argtypes.size()];
		for (int i = 0;i<argtypes.size();i++){
			t_arr[i] = argtypes.get(i);
		}
		return t_arr;
	}
	
	
	/**
	 * 解析EXCEL文件数据，将它转换成ReportData并存入临时表
	 * 
	 * @param fis EXCEL文件流
	 * @param subTables 子列表对应的临时表信息
	 * @param templateId 模板ID
	 * @return 解析和保存是否成功
	 */
	private boolean excelToReportData(InputStream fis,Map<String, Map<String, String>> subTables, String templateId, 
			String bankId, String dataDate, String threadId, String fileName, int i, String tempTableName, boolean hasDis, boolean importcCheck, boolean hasTempTable){
		// Parses one workbook into main and child ReportData, stages the child rows, then
		// validates and stages the main rows. Every exception is logged and turned into a false
		// result for the caller.
		String userId = LoginManager.getUserId();
		// 子表数据的缓存
		Map<String, ReportData> subData = new HashMap<String, ReportData>();
		// 获取模板ID完成数据导入
		ReportData data = new ReportData();
		// The template is fetched again for each file, although disExtThreadUpload already loaded
		// it.
		DisTemplateInfo tempTemplate = disExtSingleConfigService.getTemplate(templateId);

		try {
			// 得到整个工作簿对象
			Workbook workbook = WorkbookFactory.create(fis);
			// 得到工作簿中第一个sheet
			Sheet sheet = workbook.getSheetAt(0);
			List<DisTemplateColumn> templateColumn = tempTemplate.getDisTemplateColumn();
			// 得到EXCEL中的字段对应的模板中设置的信息
			Map<Integer, DisTemplateColumn> pmap = getColMap(sheet.getRow(0), templateColumn);

			// 解析EXCEL数据
			for (int j = 2; j <= sheet.getLastRowNum(); j++) {
				Row eRow = sheet.getRow(j);

				// Rows that do not exist in the sheet are only logged and leave a gap in the
				// ReportData indexes.
				if (null == eRow) {// 整行数据都为空
					onlineLogService.insertOnlineLog(threadId, "文件第[" + j + "]行数据为空", userId);
				} else {
					// The loop runs up to getLastCellNum inclusive, one past the last cell; the
					// extra index reads a cell that does not exist and is skipped by the null
					// check.
					for (int k = 0; k <= eRow.getLastCellNum(); k++) {
						DisTemplateColumn dc = pmap.get(k);
						if (null != dc) {
							String initValue = dc.getInitValue();
							Cell cell = eRow.getCell(k);
							if (null != cell) {// 非空单元格
								
								// dcValue2 keeps the raw text, because disposeCellValue may
								// rewrite cellValue and child rows are matched against the raw
								// text.
								String dcValue = Poi4ExcelUtil.getCellValue(cell);
								String dcValue2 = dcValue;//用于判断是否是子表主键关联
								if (!StringUtil.isEmpty(dcValue)) {
									// Applies init values and combo code extraction before the
									// value is stored or used as a key.
									String cellValue = disposeCellValue(bankId, dataDate, dc, initValue, dcValue);

									String columnId2 = dc.getColumnId();
									
									// A sub-list cell holds the key that links this main row to
									// its child rows.
									if ("sublistwinfield".equals(dc.getItemType())
											&& StringUtil.isNotEmpty(dc.getItemTypeArguments())) {
										// A value left unchanged by disposeCellValue is replaced
										// with a newly generated key from InitValueTool, so that
										// the stored parent and its children share a key that the
										// sheet did not supply.
										if(cellValue.equals(dcValue2)){
											InitValueTool t = new InitValueTool(bankId, dataDate, dc.getItemTypeArguments());
											cellValue = t.getInitValue("uuId");
										}
										
										// 子表主K在主表也有存在，说明它是父子关联关系
										if (tempTemplate.getBusinessKeys().contains(columnId2) || !StringUtil.isY(columnId2)) {
											// 不改变落地存储值的内容
											cellValue = dcValue2;
										}
										// 判断以子表的ID为key的缓存是否存在
										if (StringUtil.isEmpty(subData.get(columnId2))) {
											// 不存在，先初始化
											subData.put(columnId2, new ReportData());
										}
										// 子EXCEL
										Sheet sheet2 = workbook.getSheet(columnId2);
										// 得到整个EXCEL中的字段对应的模板中设置的信息
										List<DisTemplateColumn> templateColumn2 = commonService.getTemplate(dc.getItemTypeArguments()).getDisTemplateColumn();
										// 得到EXCEL中的字段对应的模板中设置的信息
										Map<Integer, DisTemplateColumn> pmap2 = getColMap(sheet2.getRow(0), templateColumn2);
										// 解析子EXCEL数据
										for (int l = 2; l <= sheet2.getLastRowNum(); l++) {
											// The whole child sheet is scanned once for every
											// non-empty sub-list cell of every main row, so the
											// work grows with main rows times child rows.
											Row eRow2 = sheet2.getRow(l);

											if (null == eRow2) {// 整行数据都为空
												onlineLogService.insertOnlineLog(threadId, "子文件第["+l+"]行数据为空", userId);
											}else {
												// 行Key值
												String key = null;
												// The first mapped column with id SUBLIST_KEY gives
												// the key of the child row. A child sheet without
												// that column leaves key null, so no child row
												// matches.
												for (int m = 0; m <= eRow2.getLastCellNum(); m++) {
													DisTemplateColumn dc2 = pmap2.get(m);
													if (null != dc2 && "SUBLIST_KEY".equals(dc2.getColumnId())) {
														Cell cell2 = eRow2.getCell(m);
														key = Poi4ExcelUtil.getCellValue(cell2);
														break;
													}
												}
												// Only child rows whose key text equals the raw main
												// cell text are attached to this main row.
												if(dcValue2.equals(key)){
													for (int m = 0; m <= eRow2.getLastCellNum(); m++) {
														DisTemplateColumn dc2 = pmap2.get(m);
														if (null != dc2) {
															String initValue2 = dc2.getInitValue();
															Cell cell2 = eRow2.getCell(m);
															if (null != cell) {// 非空单元格
																String tempSubCellValue = Poi4ExcelUtil.getCellValue(cell2);
																if (!StringUtil.isBlank(tempSubCellValue)) {
																	String subCellValue = disposeCellValue(bankId, dataDate, dc2, initValue2,
																			tempSubCellValue);
																	//子表主键要与主表保持一致
																	if ("SUBLIST_KEY".equalsIgnoreCase(dc2.getColumnId())) {
																		// The child's SUBLIST_KEY is overwritten with the
																		// main row's final value, either the generated key
																		// or the raw text, so child and parent stay linked
																		// after key generation.
																		subCellValue = cellValue;
																	}
																	if (!StringUtil.isBlank(subCellValue)) {
																		// Child rows are stored at their own sheet index
																		// minus 2, so rows of one sheet keep separate
																		// positions in the child ReportData.
																		subData.get(columnId2).put(l - 2, dc2.getColumnId(),
																				new CellValue(subCellValue, dc2.getValueType()));
																	}
																}
															}
														}
													}
												}
											}
										}
									}
									if (!StringUtil.isBlank(cellValue)) {
										// A cell that becomes blank after processing is not
										// stored, so that column stays null in the staged row.
										data.put(j - 2, columnId2, new CellValue(cellValue, dc.getValueType()));
									}
								}
							}
						}
					}
				}
			}
			
			// Child rows are staged before the main rows. Sub-list columns that never had a
			// non-empty cell have no entry in subData and stage nothing.
			saveToTempSubTable(bankId, dataDate, threadId, fileName, i, subTables, hasDis, importcCheck, hasTempTable, subData);
			
			// Runs last; a validation failure or staging error here leaves the child rows already
			// staged, and the end-of-import cleanup removes them.
			importCheckExcel(threadId, fileName, i, templateId, bankId, dataDate, importcCheck, hasDis, tempTableName, hasTempTable, data, tempTemplate);
		} catch (Exception e) {
			logger.error("生成Excel失败," + e.getMessage() + ",templateId=" + templateId, e);
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">第" + i + "个文件" + fileName + "导入失败："
					+ e.getMessage() + "</span>", LoginManager.getUserId());
			// The exception message is shown in the online log, and the caller treats the file as
			// failed.
			return false;
		}
		return true;

	}
	
	/**
	 * 
	 * 描述：将excel子表数据校验后存入子表临时表
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param threadId
	 * @param fileName
	 * @param i
	 * @param subTables
	 * @param hasDis
	 * @param importcCheck
	 * @param hasTempTable
	 * @param subData
	 */
	private void saveToTempSubTable(String bankId, String dataDate, String threadId, String fileName, int i, Map<String, Map<String, String>> subTables,
			boolean hasDis, boolean importcCheck, boolean hasTempTable, Map<String, ReportData> subData){
		// Each subData key is a sub-list column id, which is also the key under which
		// disExtThreadUpload stored that column's staging table and template id.
		for (Map.Entry<String, ReportData> entry : subData.entrySet()) {
			Map<String, String> map = subTables.get(entry.getKey());
			// 子表的临时表名称
			String temptTableName2 = map.get("TEMPTABLENAME");
			// 子表模板的主键ID
			String templateId2 = map.get("TEMPID");
			
			// 子表模板
			DisTemplateInfo tempTemplate = commonService.getTemplate(templateId2);
			// Validation uses the child template id, so child rows are checked against the child
			// template's column rules.
			importCheckSubExcel(threadId, fileName, i, templateId2, bankId, dataDate, importcCheck, hasDis, temptTableName2, hasTempTable, entry.getValue(), tempTemplate);
		}
	}
	
	/**
	 * 描述：存储子表到临时表
	 * 
	 * @param threadId
	 * @param fileName
	 * @param i
	 * @param bankId
	 * @param dataDate
	 * @param tepmtTableName2
	 * @param hasCurrStepField
	 * @param subData
	 * @param tempTemplate
	 */
	public void saveToTempSubTable2(String threadId, String fileName, int i, String bankId, String dataDate, String tepmtTableName2,
			boolean hasCurrStepField, ReportData subData, DisTemplateInfo tempTemplate) { 
		// Stages child rows into the child staging table through batch; the DIS_ columns other
		// than the two fixed key columns are left to the table's defaults.
		String userId = LoginManager.getUserId();
		try {
			// 准备验证存储到临时表中的数据
			Object[] sqlAndTypes = buildInsertSql(tempTemplate, tepmtTableName2);
			// No duplicate check is done while staging; buildSubInsertData receives false for it.
			batch(JdbcSupportDAO.getJdbcTemplate().getDataSource(), sqlAndTypes, buildSubInsertData(tempTemplate, subData, false), threadId, "临时");
			onlineLogService.insertOnlineLog(threadId, "第" + i + "文件" + fileName + ",导入临时存储空间：[" + tepmtTableName2 + "]成功", userId);
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">第" + i + "文件" + fileName + "导入临时存储空间：[" + tepmtTableName2 + "]失败."
					+ "</span>", userId);
			throw e;
		}
	}
	
	/**
	 * 描述：存储到临时表
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param threadId
	 * @param fileName
	 * @param i
	 * @param tableName
	 * @param hasDis
	 * @param data
	 * @param tempTemplate
	 */
	public void saveToTempTable(String bankId, String dataDate, String threadId, String fileName, int i, String tableName, 
			boolean hasDis, ReportData data, DisTemplateInfo tempTemplate) {
		// Stages validated main rows. The only call here passes false for both the duplicate check
		// and the buffer fields, so each row holds exactly one value per template column.
		String userId = LoginManager.getUserId();
		try {
			// 准备验证存储到临时表中的数据
			Object[] sqlAndTypes = buildInsertSql(tempTemplate, true, tableName, hasDis);
			batch(JdbcSupportDAO.getJdbcTemplate().getDataSource(), sqlAndTypes, buildInsertData(tempTemplate, bankId, dataDate, data, false, false), threadId, "临时");
			onlineLogService.insertOnlineLog(threadId, "第" + i + "文件" + fileName + ",导入临时存储空间：[" + tableName + "]成功", userId);
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">第" + i + "文件" + fileName + "临时存储空间：[" + tableName + "]导入失败."+ "</span>", userId);
			throw e;
		}
	}

	/**
	 * 将字段按照EXCEL中设置的顺序加入到Map中
	 * 
	 * @param firstRow
	 * @param templateColumn
	 * @return
	 */
	private Map<Integer, DisTemplateColumn> getColMap(Row firstRow, List<DisTemplateColumn> templateColumn) {
		// Returns a map from sheet column index to template column, built from the header texts of
		// the given row.
		Map<String, DisTemplateColumn> atMap = new HashMap<String, DisTemplateColumn>();
		// key=EXCEL中的列号，value=模板中的DisTemplateColumn对象
		Map<Integer, DisTemplateColumn> pmap = new HashMap<Integer, DisTemplateColumn>();

		for (DisTemplateColumn ptc : templateColumn)
			atMap.put(ptc.getColumnId(), ptc);

		// getLastCellNum is one past the last cell, so this loop covers every header cell once.
		for (int col = 0; col < firstRow.getLastCellNum(); col++) {
			Cell titleCell = firstRow.getCell(col);
			String title = Poi4ExcelUtil.getCellValue(titleCell);
			if (StringUtil.isNotBlank(title)) {
				// Two headers with the same text map both indexes to the same template column.
				pmap.put(col, atMap.get(title));
			}
		}
		return pmap;
	}

	/**
	 * 将excel 或者txt中的字段数据进行相应的处理，使其字段的信息和数据库相对应
	 * <ul>
	 * <li>.根据模板中设置的初始值，转换成相对应的数据。</li>
	 * <li>.将字典项设置成[code]desc格式的字段将它处理成code。</li>
	 * </ul>
	 * 
	 * @param bankId 填报机构
	 * @param dataDate 数据日期
	 * @param dc 模板字段
	 * @param initValue 模板中设置的字段初始值
	 * @param cellValue 文件中的值
	 * @return
	 */
	public String disposeCellValue(String bankId, String dataDate, DisTemplateColumn dc, String initValue, String cellValue) {
		// For character columns, a non-empty initValue on an editable (Y) column replaces the file
		// value with the value produced by InitValueTool.
		if ("C".equals(dc.getValueType())) {
			InitValueTool t = new InitValueTool(bankId, dataDate, dc.getItemTypeArguments());
			if( StringUtil.isNotEmpty(initValue) && StringUtil.isY(dc.getEditable())){
				cellValue = t.getInitValue(initValue);
			}
		}

		// 若果是字典项部分，则存储code值
		if ("combo".equals(dc.getItemType()) && !StringUtil.isBlank(dc.getItemTypeArguments())
				&& 1 < cellValue.indexOf("]")) {
			// Combo values written as a code in brackets followed by a label keep only the code:
			// "[A1]Active" becomes "A1". The text must have at least one character between
			// position 0 and the first "]", so "[]x" is left unchanged.
			cellValue = cellValue.substring(1, cellValue.indexOf("]"));
		}

		return cellValue;
	}

	/**
	 * 取得子表要导入的数据
	 * 
	 * @param bankId 填报机构
	 * @param dataDate 数据日期
	 * @param threadId 即时日志跟进的ID
	 * @param userId 用户ID
	 * @param subData 子表数据集
	 * @param tempTemplate 子表模板
	 * @param sheet 子表EXCEL的sheet
	 */
	private void getSubReportDateFromExcel(String bankId, String dataDate, String threadId,
			String userId, ReportData subData, DisTemplateInfo tempTemplate, Sheet sheet) {
		// Maps header texts to template columns by getStringCellValue, which in POI throws for
		// numeric header cells, and then builds each row's values for the child ReportData.
		List<DisTemplateColumn> columnList = tempTemplate.getDisTemplateColumn();
		Map<String, DisTemplateColumn> temColumnMap = new HashMap<String, DisTemplateColumn>(columnList.size());
		for (DisTemplateColumn tc : columnList) {
			temColumnMap.put(tc.getColumnId(), tc);
		}
		Row firstRow = sheet.getRow(0);

		for (int i = 2; i <= sheet.getLastRowNum(); i++) {
			Row eRow = sheet.getRow(i);

			if (null == eRow) {// 整行数据都为空
				onlineLogService.insertOnlineLog(threadId, "文件第[" + i + "]行数据为空", userId);
			} else {
				for (int j = 0; j <= eRow.getLastCellNum(); j++) {
					Cell fcell = firstRow.getCell(j);
					if (null != fcell) {
						DisTemplateColumn col = temColumnMap.get(fcell.getStringCellValue());
						if (null != col) {
							String initValue = col.getInitValue();

							Cell cell = eRow.getCell(j);
							if (null != cell) {// 非空单元格
								String cellValue = null;
								if ("C".equals(col.getValueType())) {
									cellValue = Poi4ExcelUtil.getCellValue(cell);
									// 若果字段是填报机构部分，则填报机构写的机构名称，在此处需要在机构库中将将id找到，落地存储的是ID
									if (null == cellValue) {
										continue;
									} else if ("bankId".equals(initValue)) {
										// The trimmed text is looked up in the cached bank map. A
										// hit gives the institution id, a key whose value is null
										// keeps the trimmed text, and a missing key gives null,
										// which the blank check drops.
										Map<String, Inst> cachedBank = Login.getCachedBank(instMapper);
										Inst inst = cachedBank.get(cellValue.trim());
										if (null == inst) {
											if (cachedBank.containsKey(cellValue.trim())) {
												cellValue = cellValue.trim();
											} else {
												cellValue = null;
											}
										} else {
											cellValue = inst.getInstId();
										}
									}
									
								} else {// 非字符类型

									// 判断是否设置初始值
									if (!StringUtil.isBlank(initValue) && !"Y".equals(col.getBusinessKey())) {
										// 得到初始值的工具类
										InitValueTool t = new InitValueTool(bankId, dataDate, col.getItemTypeArguments());
										String editable = col.getEditable();
										// An editable column uses the file value and falls back to
										// the init value when the cell is empty. A non-editable
										// column always takes the init value and ignores the file.
										if (StringUtil.isY(editable)) {
											cellValue = Poi4ExcelUtil.getCellValue(cell);
											// 若文件中没有值则从数据库中取得对应的值
											if (StringUtil.isEmpty(cellValue)) {
												cellValue = t.getInitValue(initValue);
											} else if ("combo".equals(col.getItemType())
													&& !StringUtil.isBlank(col.getItemTypeArguments())
													&& 1 < cellValue.indexOf("]")) {
												// 若果是字典项部分，则存储code值
												cellValue = cellValue.substring(1, cellValue.indexOf("]"));
											}
										} else {
											// 若果文件中没有填写但模板中设置了初始值，则进行初始化
											cellValue = t.getInitValue(initValue);
										}
									} else {
										cellValue = Poi4ExcelUtil.getCellValue(cell);
										if ("combo".equals(col.getItemType())
												&& !StringUtil.isBlank(col.getItemTypeArguments())
												&& 1 < cellValue.indexOf("]")) {
											// 若果是字典项部分，则存储code值
											cellValue = cellValue.substring(1, cellValue.indexOf("]"));
										}
									}

								}
								// Values that end up blank are not stored, so the column stays
								// null for that row.
								if (!StringUtil.isBlank(cellValue)) {
									subData.put(i - 2, col.getColumnId(), new CellValue(cellValue,
											col.getValueType()));
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 取得要导入的数据
	 * 
	 * @param bankId 填报机构
	 * @param dataDate 数据日期
	 * @param threadId 即时日志跟进的ID
	 * @param userId 用户ID
	 * @param data 数据集
	 * @param tempTemplate 模板
	 * @param sheet EXCEL的sheet
	 */
	public void getReportDateFromExcel(String bankId, String dataDate, String threadId,
			String userId, ReportData data, DisTemplateInfo tempTemplate, Sheet sheet) {
		// Same parsing as getSubReportDateFromExcel, except that non-character business-key
		// columns with an init value are also initialised instead of being read from the file.
		List<DisTemplateColumn> columnList = tempTemplate.getDisTemplateColumn();
		Map<String, DisTemplateColumn> temColumnMap = new HashMap<String, DisTemplateColumn>(columnList.size());
		for (DisTemplateColumn tc : columnList) {
			temColumnMap.put(tc.getColumnId(), tc);
		}
		Row firstRow = sheet.getRow(0);

		for (int i = 2; i <= sheet.getLastRowNum(); i++) {
			Row eRow = sheet.getRow(i);

			if (null == eRow) {// 整行数据都为空
				onlineLogService.insertOnlineLog(threadId, "文件第[" + i + "]行数据为空", userId);
			} else {
				for (int j = 0; j <= eRow.getLastCellNum(); j++) {
					Cell fcell = firstRow.getCell(j);
					if (null != fcell) {
						DisTemplateColumn col = temColumnMap.get(fcell.getStringCellValue());
						if (null != col) {
							String initValue = col.getInitValue();

							Cell cell = eRow.getCell(j);
							if (null != cell) {// 非空单元格
								String cellValue = null;
								if ("C".equals(col.getValueType())) {
									cellValue = Poi4ExcelUtil.getCellValue(cell);
									// 若果字段是填报机构部分，则填报机构写的机构名称，在此处需要在机构库中将将id找到，落地存储的是ID
									if (null == cellValue) {
										continue;
									} else if ("bankId".equals(initValue)) {
										Map<String, Inst> cachedBank = Login.getCachedBank(instMapper);
										Inst inst = cachedBank.get(cellValue.trim());
										if (null == inst) {
											if (cachedBank.containsKey(cellValue.trim())) {
												cellValue = cellValue.trim();
											} else {
												cellValue = null;
											}
										} else {
											cellValue = inst.getInstId();
										}
									}
									
								} else {// 非字符类型

									// 判断是否设置初始值
									if (!StringUtil.isBlank(initValue)) {
										// 得到初始值的工具类
										InitValueTool t = new InitValueTool(bankId, dataDate, col.getItemTypeArguments());
										String editable = col.getEditable();
										if (StringUtil.isY(editable)) {
											cellValue = Poi4ExcelUtil.getCellValue(cell);
											// 若文件中没有值则从数据库中取得对应的值
											if (StringUtil.isEmpty(cellValue)) {
												cellValue = t.getInitValue(initValue);
											} else if ("combo".equals(col.getItemType())
													&& !StringUtil.isBlank(col.getItemTypeArguments())
													&& 1 < cellValue.indexOf("]")) {
												// 若果是字典项部分，则存储code值
												cellValue = cellValue.substring(1, cellValue.indexOf("]"));
											}
										} else {
											// 若果文件中没有填写但模板中设置了初始值，则进行初始化
											cellValue = t.getInitValue(initValue);
										}
									} else {
										cellValue = Poi4ExcelUtil.getCellValue(cell);
										if ("combo".equals(col.getItemType())
												&& !StringUtil.isBlank(col.getItemTypeArguments())
												&& 1 < cellValue.indexOf("]")) {
											// 若果是字典项部分，则存储code值
											cellValue = cellValue.substring(1, cellValue.indexOf("]"));
										}
									}

								}
								if (!StringUtil.isBlank(cellValue)) {
									data.put(i - 2, col.getColumnId(), new CellValue(cellValue,
											col.getValueType()));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 根据模板对数据进行校验
	 * 
	 * @param templateId
	 *            模板ID
	 * @param reportData
	 *            待校验的数据
	 * @return 错误信息列表
	 */
	public List<String> importCheck(String templateId, ReportData reportData) {
		// Returns one message per failed rule. An empty list means the data passed, and callers
		// then stage it.
		List<String> errorMsg = new ArrayList<String>();
		// 数据库中templateId对应的字段信息
		List<DisTemplateColumn> templateColumns = disExtSingleConfigService.getTemplate(templateId).getDisTemplateColumn();
		// The placeholders {0}, {1} and {2} are filled with the sheet row number, the column id
		// and the value.
		String checkText = "第【{0}】行【{1}】列，值【{2}】，";
		// 对各个字段进行校验
		for (int i = 0; i < reportData.getSize(); i++) {

			Map<String, CellValue> dataMap = reportData.get(i);// 得到某一行的数值
			for (DisTemplateColumn tc : templateColumns) {// 字段的校验

				String tcColumnId = tc.getColumnId();
				CellValue cellValue = dataMap.get(tc.getColumnId());
				// 行Key
				int key = i + 3;
				// 值为空不进行校验
				if (null == cellValue) {
					continue;
				}

				String value = cellValue.getValue();
				// 长度
				int maxLength = tc.getMaxLength();
				// 校验是否为整数
				if ("N".equals(cellValue.getType())) {
					if (!matches("^-?(0|[1-9][0-9]*)$", value)) {
						errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
								.replace("{2}", value)
								+ "必须为整数");
					}
				} else if ("M".equals(cellValue.getType())
						|| "D".equals(cellValue.getType())) {
					// 验证金额是否为数字

					if (StringUtil.isNumeric(value)) {
						// 验证小数位数
						int maxDigit = tc.getMaxDigit();
						// 整数位数
						maxLength = maxDigit == maxLength ? 1 : maxLength - maxDigit - 1;
						String[] values = value.split("\\.");
						// 小数部分的长度超出最大设定长度
						if (values.length > 1 && maxDigit < values[1].length()) {
							errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
									.replace("{2}", value)
									+ "小数位数为【"
									+ values[1].length()
									+ "】，超过最大位数【"
									+ maxDigit
									+ "】");
						}
						// When the value has no ".", values[0] is the whole value, so its full
						// length is checked against the integer-digit limit.
						if (maxLength < values[0].length()) {
							errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
									.replace("{2}", value)
									+ "整数位长度为【"
									+ values[0].length()
									+ "】，超过最大长度【"
									+ maxLength
									+ "】");
						}
					} else {
						errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
								.replace("{2}", value)
								+ "必须为数字");
					}

				}
				// 最小长度
				int minLength = tc.getMinLength();
				int valueLength = value.length();
				// 字符串最大长度校验
				if (maxLength == tc.getMaxLength() && maxLength < value.length()) {
					errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
							.replace("{2}", value)
							+ "长度为【"
							+ valueLength
							+ "】，超过最大长度【"
							+ tc.getMaxLength()
							+ "】");
				}
				// 最小长度校验
				if (minLength > value.length()) {
					errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
							.replace("{2}", value)
							+ "长度为【"
							+ valueLength
							+ "】，小于最小长度【"
							+ minLength
							+ "】");
				}
				// 取得字典项对应的ID
				String dictId = tc.getItemTypeArguments();
				// Compares the stored value with the keys of the cached dictionary. Values in
				// bracket form were already reduced to their code by disposeCellValue, so the code
				// is what gets checked.
				if ("combo".equals(tc.getItemType()) && !StringUtil.isBlank(dictId)) {
					// 得到存放在缓存中的字典项
					Map<String, String> dictMap = dictionaryService.getDictMapFromCache(dictId);
					// A missing or empty dictionary counts as an error for every value in that
					// column.
					if (CollectionUtils.isEmpty(dictMap)) {
						errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
								.replace("{2}", value)
								+ "字典项【"
								+ dictId
								+ "】不存在");
					} else if (!dictMap.containsKey(value)) {
						errorMsg.add(checkText.replace("{0}", String.valueOf(key)).replace("{1}", tcColumnId)
								.replace("{2}", value)
								+ "字典项【"
								+ dictId
								+ "】中未找到值【"
								+ value
								+ "】");
					}
				}
			}
		}
		return errorMsg;
	}

	/**
	 * 正则表达式匹配
	 * 
	 * @param regex
	 * @param value
	 * @return
	 */
	private boolean matches(String regex, String value) {
		// The pattern is compiled again on every call, once per numeric cell checked.
		Pattern pt = Pattern.compile(regex);
		Matcher mt = pt.matcher(value);
		return mt.matches();
	}

	/**
	 * 转义SQL字符串常量中的值
	 * 
	 * @param value
	 * @return
	 */
	private String escapeSqlValue(String value) {
		// Doubles single quotes for use inside a quoted SQL literal: O'Brien becomes O''Brien. On
		// MySQL backslashes are doubled first, so a\b becomes a\\b. A null input gives null, which
		// string concatenation writes as the text null.
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}
	
	/**
	 * 以每次1000条SQL来更新EXCEL中的数据到业务临时表中
	 * @param tempTemplateName 
	 */
	private void batch(DataSource ds, Object[] sqlAndTypes, List<Object[]> data, String threadId,
			String tempTemplateName)
	{
		// BatchSqlUpdate queues each update and sends the queue by itself once it holds BATCH_SIZE
		// rows; counter follows that size so that one log line is written per batch sent.
		BatchSqlUpdate bsql = new BatchSqlUpdate(ds, (String) sqlAndTypes[0], (int[]) sqlAndTypes[1], BATCH_SIZE);
		int st = 0;
		int counter = 0;//n条SQL执行一次，并输出日志
		
		for (Object[] param:data)
		{
			// Null parameter arrays are skipped and not counted.
			if (param == null)
				continue;
			bsql.update(param);
			counter++;
			st++;
			if (counter == BATCH_SIZE)//满1000条执行一次
			{
				logbatch(threadId, st, tempTemplateName);
				counter = 0;
			}
		}
		// Sends the rows still queued. For 2500 rows the log shows 1000 and 2000 from the loop and
		// 2500 here; for exactly 2000 rows the last automatic send has already emptied the queue,
		// so this block is skipped.
		if (counter > 0)//余下的执行
		{
			bsql.flush();
			logbatch(threadId, st, tempTemplateName);
		}
	}
	
	/**
	 * 清空定制EXCEL的子表临时表数据
	 * 
	 * @param subTables
	 *            各个子表对应的临时表
	 */
	private void clearTempSubTable(boolean hasTempTable, Map<String, Map<String, String>> subTables, String threadId) {
		// Follows the same mode as the main table: drop per-upload tables, or delete all rows of
		// fixed tables.
		for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
			String temptTableName2 = entry.getValue().get("TEMPTABLENAME");
			
			if (hasTempTable) {
				dropTempTable(temptTableName2, threadId);
			} else {
				JdbcSupportDAO.getJdbcTemplate().update("delete from " + temptTableName2);
				onlineLogService.insertOnlineLog(threadId, "清空临时存储空间：[" + temptTableName2 + "]的数据", LoginManager.getUserId());
			}
			
		}
	}
	
	/**
	 * 清空临时表
	 * 
	 * @param needDrop
	 *            是否删除表
	 * @param tableName
	 *            临时表
	 */
	private void clearTempTable(Boolean needDrop, String tableName, String threadId) {
		// Dropping errors are only logged, but an error while deleting rows from a fixed table
		// propagates to the caller.
		if (needDrop) {
			dropTempTable(tableName, threadId);
		} else {
			JdbcSupportDAO.getJdbcTemplate().update("delete from " + tableName);
			onlineLogService.insertOnlineLog(threadId, "清空临时存储空间：[" + tableName + "]的数据", LoginManager.getUserId());
		}
	}
	
	/**
	 * 删除临时表
	 */
	private void dropTempTable(String tempTName, String threadId) {
		// Any exception is logged to both logs and not rethrown, so cleanup of the remaining
		// tables goes on.
		try {
			JdbcSupportDAO.getJdbcTemplate().update("DROP TABLE " + tempTName);
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		} catch (Exception e) {
			logger.error("DROP TABLE : tempTName=" + tempTName, e);
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]出现异常："
					+ StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000), LoginManager.getUserId());
		}
	}
	
	private void logbatch(String threadId, int sum, String tempName)
	{
		// sum is the running total for the current statement, not the size of one batch.
		onlineLogService.insertOnlineLog(threadId, "当前文件已导入" + tempName + "数据" + sum + "条！", LoginManager.getUserId());
	}
	
	/**
	 * 构建参数对象
	 * @param values
	 * @return
	 */
	private List<Object[]> buildInsertData(DisTemplateInfo template, String bankId, String dataDate, ReportData values, boolean textCompareField, Boolean buffFlag)
	{
		// Builds one value array per row in template column order, matching the 4-argument
		// buildInsertSql.
		List<DisTemplateColumn> phys = template.getDisTemplateColumn(); //所有的字段对象, 包括专有字段
		List<Object[]> result = new ArrayList<Object[]>();

		for (int i = 0;i < values.getSize(); i++)
		{
			List<Object> vals = new ArrayList<Object>();
			// When enabled, a row is skipped if a business record with the same key values, data
			// date and bank id already exists.
			if (textCompareField)//主键重复判断
			{
				Map<String, CellValue> data = values.get(i);
				List<String> businessKeys = template.getBusinessKeys();
				
				Map<String, Object> values1 = new HashMap<String, Object>();
				for (String key : businessKeys)
				{
					CellValue cv = data.get(key);
					if(null!=cv) {
						values1.put(key, cv.getValue());
					}
				}
				values1.put("DIS_DATA_DATE", dataDate);// 判断是否存在同张表中是否有同行的数据，需要加上填报机构以及数据日期进行判断
				values1.put("DIS_BANK_ID", bankId);
				// 重复则是不执行操作
				boolean exist = commonService.getTmplateRecord(template.getBussinessTName(), template.getDisTemplateColumn(), values1) == null ? false : true;
				if (exist)
					continue;
			}
			for(DisTemplateColumn col : phys)//按照表字段顺序组装数据
			{
				CellValue cvalue = values.get(i, col.getColumnId());
				String v = null;
				if (null != cvalue)
				{
					v = cvalue.getValue();
				}
				vals.add(v);
			}
		    // The buffer fields are added only when buffFlag is true and the template's buffer
		    // flag is anything but N. DIS_OPERATE_FLAG is added only when present, so rows can
		    // then differ in length.
		    if (!"N".equals(template.getBufferFlag()) && buffFlag)
		    {
		    	if(values.get(i, "DIS_OPERATE_FLAG")!=null){ 
					vals.add(null == values.get(i, "DIS_OPERATE_FLAG") ? null : values.get(i, "DIS_OPERATE_FLAG").getValue());
				}
				vals.add(LoginManager.getLogin().getUserId());
				vals.add(null == values.get(i, "DIS_DATA_FROM") ? null : values.get(i, "DIS_DATA_FROM").getValue()); // 数据来自（USER/ETL）
				vals.add(bankId);//文件上传插入数据的填报机构
				vals.add(dataDate);//文件上传的日期
				vals.add(null == values.get(i, "DIS_VERIFY_STATUS") ? null : values.get(i, "DIS_VERIFY_STATUS").getValue()); //校验后的数据状态
				vals.add(null != values.get(i, "DIS_EDIT_LOCK") ? values.get(i, "DIS_EDIT_LOCK").getValue() : null); // 可编辑标志
		    }
		    result.add(vals.toArray(new Object[0]));
		}
		return result;
	}

	
	private List<Object[]> buildSubInsertData(DisTemplateInfo template, ReportData values, boolean textCompareField)
	{
		// Skips DIS_ columns exactly as the 2-argument buildInsertSql does, so each array lines up
		// with that statement's placeholders.
		List<DisTemplateColumn> phys = template.getPhysColumns(); //所有的字段对象, 包括专有字段
		List<Object[]> result = new ArrayList<Object[]>();

		for (int i = 0;i < values.getSize(); i++)
		{
			List<Object> vals = new ArrayList<Object>();
			// Unlike buildInsertData, the duplicate check here does not add data date or bank id
			// to the key values.
			if (textCompareField)//主键重复判断
			{
				Map<String, CellValue> data = values.get(i);
				List<String> businessKeys = template.getBusinessKeys();
				
				Map<String, Object> values1 = new HashMap<String, Object>();
				for (String key : businessKeys)
				{
					CellValue cv = data.get(key);
					if(null!=cv) {
						values1.put(key, cv.getValue());
					}
				}
				// 重复则是不执行操作
				boolean exist = commonService.getTmplateRecord(template.getBussinessTName(), template.getDisTemplateColumn(), values1) == null ? false : true;
				if (exist)
					continue;
			}
			for(DisTemplateColumn col : phys)//按照表字段顺序组装数据
			{
				if (col.getColumnId().startsWith("DIS_"))
					continue;//与插入语句一样排除DIS_开头的非业务字段
				CellValue cvalue = values.get(i, col.getColumnId());
				String v = null;
				if (null != cvalue)
				{
					v = cvalue.getValue();
				}
				vals.add(v);
			}
           
		    result.add(vals.toArray(new Object[0]));
		}
		return result;
	}

	@Transactional
	public void saveReportData2(String templateId, String bankId, String dataDate, String opType, String tempTableName,
			                       String threadId, Boolean hasDis, String fromStepId, String stepId, String flowId) {

		// Applies the staged rows to the business table according to opType. Any other opType
		// value does nothing beyond counting the staged rows.
		DisTemplateInfo template = disExtSingleConfigService.getTemplate(templateId);
		String userId = LoginManager.getLogin().getUserId();
		String bussinessTableName = template.getTableName();

		String sql = "select 1 from "+tempTableName;
		// The staged row count is the basis for the ignored count in each log line: ignored =
		// staged − affected.
		int result = JdbcSupportDAO.getJdbcTemplate().queryForList(sql).size();
		if ("add".equals(opType)) {// 选择审核opType IS add/replace/update/merge
			int addSum = addExcelData(bankId, dataDate, tempTableName, template, threadId, hasDis, flowId, stepId);
			onlineLogService.insertOnlineLog(threadId, bussinessTableName + "忽略了" + (result - addSum) + "条数据", userId);
		}else if("update".equals(opType)) {
			int updateSum = updateExcelData(bankId, dataDate, tempTableName, threadId, template, hasDis,
					fromStepId, stepId, flowId);
			onlineLogService.insertOnlineLog(threadId, bussinessTableName + "忽略了" + (result-updateSum) + "条数据", userId);
		}else if("merge".equals(opType)) {
			// The update runs first, so the insert's NOT EXISTS skips the rows it just updated.
			// With 10 staged, 6 updated and 3 added, 1 is logged as ignored.
			int updateSum = updateExcelData(bankId, dataDate, tempTableName, threadId, template, hasDis,
					fromStepId, stepId, flowId);
	        int addSum = addExcelData(bankId, dataDate, tempTableName, template, threadId, hasDis, flowId, stepId);
	        onlineLogService.insertOnlineLog(threadId, bussinessTableName + "忽略了" + (result - updateSum -addSum) + "条数据", userId);
		}else if("replace".equals(opType)) {
			// The delete statements are built before, but run after, the update and insert. They
			// remove (on a deletable template first mark as D) target rows in the fromStepId steps
			// whose business key is absent from the temp table, and their counts are summed in
			// array order.
			String[] deleteSqls = jointDeleteSql(tempTableName, template, flowId, stepId,fromStepId);
			// Rows updated or inserted here carry keys present in the staging table, so the delete
			// statements that follow, which require the key to be absent, do not touch them.
			int updateSum = updateExcelData(bankId, dataDate, tempTableName, threadId,template, hasDis,
					fromStepId, stepId, flowId);
	        int addSum = addExcelData(bankId, dataDate, tempTableName, template, threadId, hasDis, flowId, stepId);
	        int delSum = 0;
	        for(int i = 0;i<deleteSqls.length;i++){
	        	// For a deletable template the marking update runs before the delete, and the sum
	        	// counts both statements' affected rows.
	        	delSum =delSum+ JdbcSupportDAO.getJdbcTemplate().update(deleteSqls[i]);
	        }
			onlineLogService.insertOnlineLog(threadId, bussinessTableName + "删除了" + delSum + "条数据", userId);
			onlineLogService.insertOnlineLog(threadId, bussinessTableName + "忽略了" + (result - updateSum -addSum)  + "条数据", userId);
		}
	}

	private int getArgType(String valueType)
	{
		// D and N columns are bound as DOUBLE; every other type, M included, is bound as VARCHAR.
		int type = Types.VARCHAR;

		// 如果是数字和日期
		if ("D".equals(valueType) || "N".equals(valueType))
			type = Types.DOUBLE;

		return type;
	}
	
	/**
	 * 
	 * 描述：选择新增，将excel中不存在数据库中的数据添加到相应的表中
	 * 
	 * @param bankId
	 *            填报机构
	 * @param dataDate
	 *            数据日期
	 * @param tempTableName
	 *            临时表名称
	 * @param template
	 *            业务表模板信息
	 * @param threadId
	 *            线程Id
	 * @return 受影响行数
	 */
	private int addExcelData(String bankId, String dataDate, String tempTableName, DisTemplateInfo template,
			String threadId, Boolean hasDis, String flowId, String stepId) {
		// Inserts staged rows whose business key is not yet in the business table, but only for
		// templates whose addnewable flag is Y; otherwise 0 is returned and a notice is logged.
		int addSum = 0;
		// 更改语句
		String sql = "";
		// 选择的是可新增
		if (StringUtil.isY(template.getAddnewable())) {
			// 新增数据 sql语句
			sql = jointInsertSql(tempTableName, template, bankId, dataDate, hasDis, flowId, stepId);

			// 将语句插入表中
			addSum = JdbcSupportDAO.getJdbcTemplate().update(sql);
			onlineLogService.insertOnlineLog(threadId, template.getTableName() + "新增了" + addSum + "条数据", LoginManager.getUserId());
		} else {
			onlineLogService.insertOnlineLog(threadId, "模板：" + template.getTemplateId() + " 设置了不允许新增,不执行新增操作", LoginManager.getUserId());
		}
		return addSum;
	}
	
	/**
	 * 
	 * 描述：拼接excel文件数据的insert语句
	 * 
	 * @param tempTableName
	 *            临时表Id
	 * @param template
	 *            实体类
	 * @param bankId
	 *            填报机构
	 * @param dataDate
	 *            数据日期
	 * @param hasDis
	 *            true是验证流程，否则没有
	 * @return
	 */
	private String jointInsertSql(String tempTableName, DisTemplateInfo template, String bankId, String dataDate,
			Boolean hasDis, String flowId, String stepId) {
		// 拼接insert的select语句
		String insertSelectSql = "";
		// 关联条件
		String relation = "";
		// Only non-DIS_ business keys take part. Keys ID and CODE give " t.ID=r.ID and
		// t.CODE=r.CODE" once the trailing " and" is removed. Here t is the staging table and r
		// the business table.
		for (String key : template.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				relation = relation + " t." + key + "=r." + key + " and";
			}

		}
		// Removes the trailing " and", which is 4 characters long. With no non-DIS_ business key
		// the string is empty and substring throws.
		relation = relation.substring(0, relation.length() - 4);
		// 表的列 键值
		String columnKey = "";
		// Collects every non-DIS_ column, each followed by a comma; the comma is removed later or
		// followed by extra DIS_ columns.
		for (DisTemplateColumn dc : template.getDisTemplateColumn()) {
			String id = dc.getColumnId();
			if (!id.startsWith("DIS_")) {
				columnKey = columnKey + id;
				columnKey = columnKey + ",";
			}
		}
		// 查询语句的列
		String selectColumnKey = columnKey;
		// 判断流程有没有开启，加上对应列
		if (StringUtil.isNotEmpty(flowId)) {
			flowService.getFlow(flowId);
			// Only the first action for the flow and step is used, and only its statusAlias.
			List<Action> actions = actionService.getActionList(flowId, stepId);
			if(actions.size()>0){
				Action action = actions.get(0);
				if(StringUtil.isNotEmpty(flowId)){
				selectColumnKey = selectColumnKey + "'USER' as " + "DIS_DATA_FROM" + ","; // 数据来源的字段
				// With a flow, the row's data date is today's date and its bank is the login's
				// institution, not the dataDate and bankId of the upload.
				selectColumnKey = selectColumnKey + "'" + DateUtil.getToday() + "' as " + "DIS_DATA_DATE" + ",";// 数据填报日期 的字段
				selectColumnKey = selectColumnKey + "'" + LoginManager.getLogin().getInstId() + "' as " + "DIS_BANK_ID" + ",";// 填报机构 的字段
				selectColumnKey = selectColumnKey + "'" + LoginManager.getLogin().getInstId() + "' as " + "DIS_CURR_INST"+ ",";// 当前机构 的字段
				selectColumnKey = selectColumnKey + "'" + LoginManager.getUserId() + "' as " + "DIS_CREATE_USER" + ",";// 创建人ID
				selectColumnKey = selectColumnKey + "'" + DateUtil.getNowTime() + "' as " + "DIS_CREATE_DATE" + ",";// 创建日期
				selectColumnKey = selectColumnKey + "'" + LoginManager.getUserId() + "' as " + "DIS_USER" + ",";
				selectColumnKey = selectColumnKey + "'" + escapeSqlValue(stepId) + "' as " + "DIS_CURR_STEP" + ",";
				selectColumnKey = selectColumnKey +"'" + action.getStatusAlias() + "' as " + "DIS_FLOW_STATUS" + ",";
				}
			}
		}
						
		// The select list must match filedKey position by position. With hasDis and no flow, the
		// user id, 'A', 'USER', 'N', dataDate and bankId fill DIS_USER, DIS_OPERATE_FLAG,
		// DIS_DATA_FROM, DIS_EDIT_LOCK, DIS_DATA_DATE and DIS_BANK_ID in that order.
		if (hasDis && StringUtil.isNotEmpty(flowId)) { // 流程列已给出来源、日期、机构与用户
			// With a flow and hasDis, the nine flow columns are followed by 'A' and 'N', which
			// fill DIS_OPERATE_FLAG and DIS_EDIT_LOCK, appended after the flow columns below.
			insertSelectSql = "select " + selectColumnKey + "'A','N'";
		} else if (hasDis) {
			insertSelectSql = "select " + selectColumnKey + "'" + LoginManager.getUserId() + "',";
			insertSelectSql = insertSelectSql + "'A','USER','N'" + ",";// 可编辑标志
			insertSelectSql = insertSelectSql + "'" + escapeSqlValue(dataDate) + "','" + escapeSqlValue(bankId) + "'"; // 数据日期,填报机构
		} else {
			// Without hasDis the trailing comma is removed; if flow columns were added, the select
			// ends with the nine flow values, matching the flow columns appended to filedKey.
			insertSelectSql = "select " + selectColumnKey.substring(0, selectColumnKey.length() - 1);
		}
		// 将创建交往表临时表需要的语句拼接
		insertSelectSql = insertSelectSql + " from " + tempTableName + " t where " + " not exists (select 1 from "
				+ template.getBussinessTName() + " r where " + relation + ")";

		String insertSql = "";
		String filedKey = "";
		// 是否有例如数据来源的字段
		if (hasDis && StringUtil.isEmpty(flowId)) {
			filedKey = columnKey + "DIS_USER,DIS_OPERATE_FLAG,DIS_DATA_FROM,DIS_EDIT_LOCK,DIS_DATA_DATE,DIS_BANK_ID";


		} else {
			filedKey = columnKey.substring(0, columnKey.length() - 1);

		}
		// 判断流程有没有开启，加上对应列
		if (StringUtil.isNotEmpty(flowId)) {
			// These nine columns are listed in the same order as the flow values that
			// selectColumnKey received.
			filedKey = filedKey + ",DIS_DATA_FROM,DIS_DATA_DATE,DIS_BANK_ID,DIS_CURR_INST,DIS_CREATE_USER,DIS_CREATE_DATE,DIS_USER,DIS_CURR_STEP,DIS_FLOW_STATUS" + (hasDis ? ",DIS_OPERATE_FLAG,DIS_EDIT_LOCK" : "");
			
		}
		// 插入语句
		insertSql = "INSERT INTO " + template.getBussinessTName() + " (" + filedKey + ") " + insertSelectSql;
		return insertSql;
	}

	/**
	 * 
	 * 描述：拼接更新的语句
	 * 
	 * @param tempTableName
	 *            临时表Id
	 * @param template
	 *            模板
	 * @param bankId
	 *            填报机构
	 * @param dataDate
	 *            数据日期
	 * @param hasDis
	 *            true有流程，否则无
	 * @return
	 */
	private String jointUpdateSql(String tempTableName, DisTemplateInfo template, String bankId, String dataDate,
			Boolean hasDis, String fromStepId, String stepId, String flowId) {
		// 拼接update的语句
		String updateSelectSql = "";
		// 关联条件
		String relation = "";
		// Rows are updated only while their current step is one of the fromStepId steps.
		String fromStepCondition = getStepCondtion(fromStepId);
		for (String key : template.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				relation = relation + " t." + key + "=r." + key + " and";
			}

		}
		// 去除最后一个and
		relation = relation.substring(0, relation.length() - 4);
		List<DisTemplateColumn> columns = template.getDisTemplateColumn();
		StringBuffer updateSql = new StringBuffer();
		updateSelectSql = updateSql.toString();

		// On Oracle and DB2 this builds update B r set (r.A, r.B) = (SELECT t.A, case when
		// r.DIS_DATA_FROM='ETL' then r.B else t.B end from S t where relation) where exists (...)
		// and r.DIS_CURR_STEP IN(...), where A is editable Y and B is editable A.
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			// 查询语句
			StringBuffer selectSqlBuffer = new StringBuffer();
			updateSql.append("update ").append(template.getBussinessTName()).append(" r").append(" set (");

			selectSqlBuffer.append(" SELECT ");
			for (DisTemplateColumn column : columns) {
				String columnId = column.getColumnId();

				// Business keys and DIS_ columns are never overwritten, and columns with any other
				// editable value are left unchanged.
				if (column.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(column.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					selectSqlBuffer.append("t.").append(columnId).append(",");
				} else if ("A".equals(column.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					// 数据来源是ETL的时候
					selectSqlBuffer.append(" case when r.DIS_DATA_FROM").append("='ETL' then ");
					selectSqlBuffer.append("r.").append(columnId);
					selectSqlBuffer.append(" else t.").append(columnId).append(" end,");
				} else {
					continue;
				}
			}
			// With hasDis, the verify status is cleared and an empty operate flag on an ETL row
			// becomes 'E'; other flags stay as they are.
			if (hasDis) {
				updateSql.append("r.DIS_VERIFY_STATUS ").append(",");
				updateSql.append("r.DIS_OPERATE_FLAG ");
				selectSqlBuffer.append("''").append(",");
				// 当数据来源是ETL更新后来源还是ETL
				selectSqlBuffer.append(" case when r.DIS_DATA_FROM").append("='ETL' and ")
						.append("(r.DIS_OPERATE_FLAG").append(" is null").append(" or r.DIS_OPERATE_FLAG")
						.append("='') then 'E' else r.DIS_OPERATE_FLAG").append(" end  ");
			} else {
				// Without hasDis, the trailing commas of both lists are removed instead.
				updateSql.deleteCharAt(updateSql.length() - 1);
				selectSqlBuffer.deleteCharAt(selectSqlBuffer.length() - 1);
			}

			selectSqlBuffer.append(" from ").append(tempTableName).append(" t ");

			updateSql.append(") = (").append(selectSqlBuffer).append(" where ").append(relation).append(")");
			updateSql.append(" where ");
			updateSql.append(" exists (select 1 from ").append(tempTableName).append(" t where ").append(relation)
					.append(")");
			updateSql.append(" and r.DIS_CURR_STEP").append(" IN(" + fromStepCondition + ")");

			// With hasDis, rows whose DIS_EDIT_LOCK is Y are left untouched, and only rows of the
			// uploading bank and data date are updated.
			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK").append(" !='Y' ")
						.append("or r.DIS_EDIT_LOCK").append(" is null)");
				updateSql.append(" and r.DIS_BANK_ID").append("='").append(escapeSqlValue(bankId)).append("'");
				updateSql.append(" and r.DIS_DATA_DATE").append("='").append(escapeSqlValue(dataDate)).append("'");
			}

			updateSelectSql = updateSql.toString();
		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			updateSql.append("update " + template.getBussinessTName()).append(" r,").append(tempTableName).append(" t ")
					.append("set ");
			// 判断是否进行过更新操作
			for (DisTemplateColumn column : columns) {
				String columnId = column.getColumnId();

				if (column.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(column.getEditable())) {
					updateSql.append("r.").append(columnId);
					updateSql.append("=").append("t.").append(columnId).append(",");
				} else if ("A".equals(column.getEditable())) {
					// 数据来源是ETL的时候
					updateSql.append("r.").append(columnId);
					updateSql.append("= (case when ").append("r.DIS_DATA_FROM").append("='ETL' then ")
							.append("r.").append(columnId).append(" else t.").append(columnId).append(" end),");
				} else {
					continue;
				}
			}
			if (hasDis) {
				updateSql.append(" r.DIS_VERIFY_STATUS").append(" =''");
				// 当数据来源是ETL更新后来源还是ETL
				updateSql.append(", r.DIS_OPERATE_FLAG").append(" = ");
				updateSql.append(" case when ").append("r.DIS_DATA_FROM").append("='ETL' and ")
						.append("(r.DIS_OPERATE_FLAG").append(" is null").append(" or r.DIS_OPERATE_FLAG")
						.append("='') then 'E' else r.DIS_OPERATE_FLAG").append(" end ");
			} else {
				updateSql.deleteCharAt(updateSql.length() - 1);
			}
			updateSql.append(" where ").append(relation);
			updateSql.append(" and r.DIS_CURR_STEP").append(" IN(" + fromStepCondition + ")");
			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK").append(" !='Y' ")
						.append("or r.DIS_EDIT_LOCK").append(" is null) ");
				updateSql.append(" and r.DIS_BANK_ID").append("='").append(escapeSqlValue(bankId)).append("'");
				updateSql.append(" and r.DIS_DATA_DATE").append("='").append(escapeSqlValue(dataDate)).append("'");
			}
			updateSelectSql = updateSql.toString();
		}
		// Database types other than Oracle, DB2 and MySQL get an empty string.
		return updateSelectSql;
	}

	public String getStepCondtion(String fromStepId) {
		// Quotes and joins a comma-separated step list for an IN clause: "S1,S2" becomes
		// "'S1','S2'". Parts are not trimmed, so "S1, S2" gives "'S1',' S2'".
		if (StringUtil.isEmpty(fromStepId)) {
			return "";
		} else {
			String fromStepCondition = "";
			String[] steps = fromStepId.split(",");
			for (int i = 0; i < steps.length; i++) {
				fromStepCondition = fromStepCondition + ",'" + escapeSqlValue(steps[i]) + "'";
			}
			fromStepCondition = fromStepCondition.substring(1);
			return fromStepCondition;

		}

	}
	/**
	 * 描述：拼接删除语句
	 * 
	 * @param tempTableName
	 *            临时表id
	 * @param template
	 *            模板信息
	 * @param flowId
	 *            流程id
	 * @param stepId
	 *            当前步骤id
	 * @return
	 */
	private String[] jointDeleteSql(String tempTableName, DisTemplateInfo template, String flowId, String stepId,String fromStepId) {
		// Builds statements that delete business rows in the fromStepId steps whose business key
		// is absent from the staging table.
		String[] deleteSqls = null;
		String sql = "";
		String relation = "";
		for (String key : template.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				relation = relation + " t." + key + "=r." + key + " and";
			}

		}
		relation = relation.substring(0, relation.length() - 4);
		if (StringUtil.isY(template.getDeleteable())) {
			// The MySQL form has no alias on the target table, so the r. prefixes in relation are
			// replaced by the table name.
			if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
				sql = "delete from " + template.getBussinessTName() + " where " + " not exists (select 1 from "
						+ tempTableName + " t where " + relation.replaceAll("r.", template.getBussinessTName() + ".") + ") and "
						+ "DIS_CURR_STEP" + " IN(" + getStepCondtion(fromStepId) + ")";
			} else {
				sql = "delete from " + template.getBussinessTName() + " r where " + " not exists (select 1 from "
						+ tempTableName + " t where " + relation + ") and " + "r." + "DIS_CURR_STEP" + " IN("
						+ getStepCondtion(fromStepId) + ")";
			}

			// When deletes are allowed, a marking update is returned as well, ahead of the delete, so
			// that rows of the other fromStepId steps are marked D and moved to the current step
			// before the delete runs. saveReportData2 executes the array in order and sums the counts.
			String userDelSql =  "update " + template.getBussinessTName() + " r set "+"r.DIS_OPERATE_FLAG"+"='D'"+",r.DIS_CURR_STEP" +" ='"+escapeSqlValue(stepId)+"'"+
			" where not exists (select 1" + "\t from " + tempTableName + " t where " + relation+")"+ " and r."
				+ "DIS_CURR_STEP" +" IN(" + getStepCondtion(fromStepId) + ")"+" and r." + "DIS_CURR_STEP" + " !='"+escapeSqlValue(stepId)+"'";
			// The marking update moves rows to stepId. The delete then matches only rows still in
			// a fromStepId step, so the marked rows remain unless stepId is itself one of the
			// fromStepId steps.
			deleteSqls = new String[] { userDelSql, sql };
		} else {
			if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
				sql = "delete from " + template.getBussinessTName() + " where " + " not exists (select 1 from "
						+ tempTableName + " t where " + relation.replaceAll("r.", template.getBussinessTName() + ".") + ") and "
						+ "DIS_CURR_STEP" + " IN(" + getStepCondtion(fromStepId) + ")";
			} else {
				sql = "delete from " + template.getBussinessTName() + " r where " + " not exists (select 1 from "
						+ tempTableName + " t where " + relation + ") and " + "r." + "DIS_CURR_STEP" + " IN("
						+ getStepCondtion(fromStepId) + ")";
			}

			// Templates that are not deletable get the delete statement alone, without the marking
			// step.
			deleteSqls = new String[] { sql };
		}
		return deleteSqls;
	}

	/**
	 * 描述：将临时表数据更新到业务表
	 * 
	 * @param bankId
	 *            填报机构
	 * @param dataDate
	 *            数据日期
	 * @param tempTableName
	 *            临时表Id
	 * @param threadId
	 *            线程
	 * @param hasDis
	 *            是否有流程，true有流程， false没有流程
	 * @return 更新的行数
	 */
	private int updateExcelData(String bankId, String dataDate, String tempTableName, String threadId,
			DisTemplateInfo template, Boolean hasDis, String fromStepId, String stepId, String flowId) {
		// Runs the update built by jointUpdateSql. A database error is logged and 0 is returned
		// instead of an exception, so in merge and replace the insert still runs.
		int updateSum = 0;
		// 更改语句
		String sql = "";
		// 更新数据sql语句
		sql = jointUpdateSql(tempTableName, template, bankId, dataDate, hasDis, fromStepId, stepId, flowId);

		try {
			// 执行更新操作
			updateSum = JdbcSupportDAO.getJdbcTemplate().update(sql);
		} catch (DataAccessException e) {
			logger.warn("Excel导入修改失败,填报机构:" + bankId + ",数据日期:" + dataDate, e);
			onlineLogService.insertOnlineLog(threadId, "Excel导入修改执行update语句失败，"
					+ StringUtil.getErrorDetailMessage(e), LoginManager.getUserId());
		}
		// The count is logged on both success and failure; after a failure it shows 0.
		onlineLogService.insertOnlineLog(threadId, template.getTableName() + "修改了" + updateSum + "条数据!!!", LoginManager.getUserId());
		return updateSum;
	}

}
