/*
 * Sets up and checks import/export runs for tests. Before each test it inserts a user row for the
 * per-run USER in institution BANK and puts a Login for that user into a fresh MockHttpSession.
 * upload then attaches that session when it posts a workbook to importSingleReport.do, and it
 * returns the thread id from the reply. awaitLog polls getOnlineLog.ajax for that thread until the
 * last log line matches. The other helpers build .xls bytes from pipe-separated text, seed and
 * dump business-table rows, and count this user's t_ tables so a test can check what an import
 * left behind.
 */
package jes.io;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import jes.DisTestSupport;
import jes.pub.entity.User;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginFilter;
import jes.utils.DateUtil;

/**
 * 导入导出测试：以本次运行的用户 USER（机构 100000）登录；建 .xls、上传、等在线日志的最后一行
 */
public abstract class IoTestSupport extends DisTestSupport {

	/**
	 * RUN is part of the user id, so both the user and the t_<user>_ tables counted by tempTables
	 * belong to this run only.
	 */
	protected static final String USER = "IO" + RUN;

	protected static final String BANK = "100000";

	protected static final String TODAY = DateUtil.getToday();

	protected MockHttpSession session;

	@Before
	public void signIn() {
		// The @Before method runs before every test, and insert ignore stops the second and later
		// runs from failing on the existing user row.
		jdbc.update("insert ignore into jes_user (USER_ID, USER_NAME, INST_ID) values (?, ?, ?)", USER, "导入者", BANK);
		User user = new User();
		user.setUserId(USER);
		user.setInstId(BANK);
		session = new MockHttpSession();
		// upload attaches this session to its request; the requests in awaitLog do not.
		session.setAttribute(LoginFilter.SESSION_KEY, new Login(user));
	}

	protected String ioTemplate(String templateId, String... cols) {
		return template(templateId, "IO", cols);
	}

	/** 业务表中一行（本机构、今天） */
	protected void row(String table, String a, String b, String step) {
		// Each seeded row gets TODAY and BANK, the same institution as the signed-in user.
		jdbc.update("insert into " + table + " (A, B, DIS_DATA_DATE, DIS_BANK_ID, DIS_CURR_STEP) values (?, ?, ?, ?, ?)", a,
				b, TODAY, BANK, step);
	}

	/** 表中各行 "A=B"，按 A 排序 */
	protected String rows(String table) {
		// ifnull turns a null A into the text null. concat_ws skips a null B, so rows (1,x), (2,y)
		// and (3,null) give "1=x,2=y,3".
		return String.join(",",
				jdbc.queryForList("select concat_ws('=', ifnull(A, 'null'), B) from " + table + " order by A", String.class));
	}

	/** 加一个 sheet：每行以 | 分列，第0行列号 */
	protected static Workbook sheet(Workbook wb, String name, String... lines) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < lines.length; r++) {
			Row row = sheet.createRow(r);
			// The limit -1 keeps trailing empty fields, so "a||" gives three entries. Empty
			// entries get no cell at all, so a blank stays an absent cell rather than an empty
			// string.
			String[] cells = lines[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				if (!cells[c].isEmpty()) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
		}
		return wb;
	}

	protected static byte[] xls(String name, String... lines) throws Exception {
		// HSSFWorkbook writes the binary .xls format.
		return bytes(sheet(new HSSFWorkbook(), name, lines));
	}

	protected static byte[] bytes(Workbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	protected static Workbook read(byte[] content) throws Exception {
		// WorkbookFactory picks the format from the bytes, so downloaded content can be read back
		// whatever workbook type it is.
		return WorkbookFactory.create(new ByteArrayInputStream(content));
	}

	/** 上传导入文件（默认无流程，步骤 fill），返回线程号；more 为参数名、值，覆盖默认 */
	protected String upload(String templateId, String fileName, byte[] content, String opType, String dataCheck,
			String... more) throws Exception {
		// The defaults are put first, and a later put with the same key replaces one. For example,
		// more = {"stepId","audit"} changes only stepId. more must have an even length, or more[i
		// + 1] goes out of bounds.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("fromStepId", "fill");
		params.put("stepId", "fill");
		params.put("flowId", "");
		for (int i = 0; i < more.length; i += 2) {
			params.put(more[i], more[i + 1]);
		}
		MockHttpServletRequestBuilder req = multipart("/importSingleReport.do")
				.file(new MockMultipartFile("file", fileName, "application/octet-stream", content)).session(session)
				.param("f", "*.DIS0401").param("ssId", "IO").param("templateId", templateId).param("opType", opType)
				.param("dataCheck", dataCheck);
		params.forEach((k, v) -> req.param(k, v));
		// The test fails here unless the JSON says success is true. The msg field of that reply is
		// what is returned as the thread id.
		String body = mvc.perform(req).andExpect(jsonPath("$.success").value(true)).andReturn().getResponse()
				.getContentAsString();
		return (String) new ObjectMapper().readValue(body, Map.class).get("msg");
	}

	/** 经 getOnlineLog.ajax 读线程的日志，直到最后一行合正则 end（至多 30 秒） */
	protected List<String> awaitLog(String threadId, String end) throws Exception {
		List<String> lines = new ArrayList<String>();
		// This polls every 200 ms for up to 30 s. Each pass rebuilds lines from the whole current
		// log, so on timeout the error shows the last log that was read.
		for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until; Thread.sleep(200)) {
			String body = mvc.perform(get("/getOnlineLog.ajax").param("threadId", threadId)).andReturn().getResponse()
					.getContentAsString(StandardCharsets.UTF_8);
			lines.clear();
			for (Object o : new ObjectMapper().readValue(body, List.class)) {
				lines.add((String) ((Map<?, ?>) o).get("LOG_INFO"));
			}
			// find matches anywhere in the line, so end need not cover the whole line. An empty
			// log never ends the wait.
			if (!lines.isEmpty() && Pattern.compile(end).matcher(lines.get(lines.size() - 1)).find()) {
				return lines;
			}
		}
		throw new AssertionError("log of " + threadId + " did not end with " + end + ": " + lines);
	}

	/** 本用户的导入临时表个数 */
	protected int tempTables() {
		// For USER "IO7" the pattern is "t_io7\_%". The underscore after the user is escaped and
		// so literal, while the one in "t_" is still a single-character wildcard.
		return jdbc.queryForObject("select count(*) from information_schema.tables where table_schema=database()"
				+ " and table_name like ?", Integer.class, ("t_" + USER + "\\_%").toLowerCase());
	}
}
