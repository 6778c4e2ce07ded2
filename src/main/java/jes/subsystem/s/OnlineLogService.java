package jes.subsystem.s;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.utils.DateUtil;

/**
 * 在线日志（jes_online_log）：后台线程的进度
 */
@Service
public class OnlineLogService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void insertOnlineLog(String threadId, String logInfo, String userId) {
		jdbcTemplate.update("insert into jes_online_log (THREAD_ID, LOG_INFO, USER_ID, LOG_TIME) values (?, ?, ?, ?)",
				threadId, logInfo, userId, DateUtil.getNowTime());
	}

	/** 线程的日志，按写入顺序 */
	public List<Map<String, Object>> getOnlineLog(String threadId) {
		return jdbcTemplate.queryForList(
				"select LOG_INFO, LOG_TIME from jes_online_log where THREAD_ID=? order by LOG_ID", threadId);
	}
}
