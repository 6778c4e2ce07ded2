/*
 * Serializable per-session login that wraps the signed-in User and exposes its user and
 * institution ids. LoginFilter keeps it in the HTTP session and binds it to each request thread
 * through LoginManager.
 */
package jes.pub.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import jes.pub.entity.Inst;
import jes.pub.entity.User;
import jes.subsystem.dao.InstMapper;
import jes.utils.StringUtil;

/**
 * 登录信息
 */
public class Login implements Serializable {

	private static final long serialVersionUID = 1L;

	private final User user;

	public Login(User user) {
		this.user = user;
	}

	/** 机构号 -> 机构 */
	public static Map<String, Inst> getCachedBank(InstMapper instMapper) {
		// Builds a new map on every call, keyed by institution id in INST_ID order, from a fresh
		// InstMapper query.
		Map<String, Inst> banks = new LinkedHashMap<String, Inst>();
		for (Inst inst : instMapper.selectAll()) {
			banks.put(inst.getInstId(), inst);
		}
		return banks;
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return user.getUserId();
	}

	public String getInstId() {
		return user.getInstId();
	}

	/** 新的线程（在线日志）编号 */
	public String reInitThreadUuid() {
		// Returns a new UUID on every call and stores nothing.
		return StringUtil.getUUID();
	}
}
