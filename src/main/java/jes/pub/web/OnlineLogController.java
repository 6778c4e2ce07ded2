/*
 * Ajax endpoint getOnlineLog.ajax that returns one thread's log entries as a JSON body, delegating
 * to OnlineLogService.
 */
package jes.pub.web;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import jes.subsystem.s.OnlineLogService;

/**
 * 在线日志窗口（/vm/pub/onlineLogWindow.js）读取某线程的日志
 */
@Controller
public class OnlineLogController {

	@Autowired
	private OnlineLogService onlineLogService;

	/** [{LOG_INFO, LOG_TIME}]，按写入顺序 */
	@RequestMapping("getOnlineLog.ajax")
	@ResponseBody
	public List<Map<String, Object>> getOnlineLog(@RequestParam("threadId") String threadId) {
		// threadId is required, so Spring rejects a request without it before this runs.
		return onlineLogService.getOnlineLog(threadId);
	}
}
