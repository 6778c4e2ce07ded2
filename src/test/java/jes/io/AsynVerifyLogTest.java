package jes.io;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import jes.subsystem.s.OnlineLogService;

/**
 * 异步校验与在线日志：校验在另一线程以登录用户执行，进度行可按线程号读回
 */
public class AsynVerifyLogTest extends IoTestSupport {

	@Autowired
	private OnlineLogService onlineLogService;

	@Test
	public void asynVerifyAnswersAThreadIdAndLogsItsProgressAsTheSignedInUser() throws Exception {
		String table = ioTemplate("AV" + RUN, "A:textfield:Y", "B:textfield");
		row(table, "v1", "x1", "fill");

		String threadId = mvc.perform(get("/disExtAsynVerify.ajax").session(session).param("f", "*.DIS0401")
				.param("templateId", "AV" + RUN).param("dataDate", TODAY).param("stepId", "fill").param("bankId", BANK))
				.andReturn().getResponse().getContentAsString();
		List<String> log = awaitLog(threadId, "校验结束!$");

		assertEquals("模板:模板AV" + RUN + ",表名:" + table + ",校验开始!", log.get(0));
		assertEquals(Integer.valueOf(log.size()), jdbc.queryForObject(
				"select count(*) from jes_online_log where THREAD_ID=? and USER_ID=?", Integer.class, threadId, USER));
	}

	@Test
	public void onlineLogOfAThreadIsReadBackInOrder() throws Exception {
		onlineLogService.insertOnlineLog("T" + RUN, "第一行", USER);
		onlineLogService.insertOnlineLog("U" + RUN, "别的线程", USER);
		onlineLogService.insertOnlineLog("T" + RUN, "第二行", USER);

		mvc.perform(get("/getOnlineLog.ajax").session(session).param("threadId", "T" + RUN))
				.andExpect(jsonPath("$[*].LOG_INFO", Matchers.contains("第一行", "第二行")))
				.andExpect(jsonPath("$[0].LOG_TIME", Matchers.startsWith(TODAY)));
	}
}
