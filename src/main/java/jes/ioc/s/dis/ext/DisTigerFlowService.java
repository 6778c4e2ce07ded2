/*
 * Fills the system columns of a new user row into the given map in place. insertParams stamps the
 * row with the institution GLOBAL. insertParamsByAuth uses the logged-in user's institution id for
 * both DIS_BANK_ID and DIS_CURR_INST. In both methods the bank name comes from the login
 * institution, and the creator and editor are the current user.
 */
package jes.ioc.s.dis.ext;

import java.util.Map;

import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**********************************************************************
 * @articleName 记录多文件初始化默认值
 * **********************************************************************
 */
@Service
public class DisTigerFlowService {
	
	@Autowired
	private InstMapper instMapper;
	
	/***
	 *<p>Title: insertParams </p>
	 *@param map
	 */
	public void insertParams(Map<String,Object> map){
		map.put("DIS_DATA_FROM", "USER");
		// An absent or empty dataDate falls back to the fixed default date in the code; otherwise
		// the caller's value is kept.
		map.put("DIS_DATA_DATE", StringUtil.isEmpty(map.get("dataDate"))? "2099-12-31" : map.get("dataDate"));
		map.put("DIS_BANK_ID", "GLOBAL");
		// The name is looked up for the login institution even though the id is GLOBAL, so name
		// and id can refer to different institutions.
		map.put("DIS_BANK_NAME", Login.getCachedBank(instMapper).get(LoginManager.getLogin().getInstId()).getInstName());
		map.put("DIS_CURR_INST", "GLOBAL");
		// Creator and last editor start as the same user.
		map.put("DIS_CREATE_USER", LoginManager.getUserId());
		// Create and operate times come from two separate calls, so they can differ slightly.
		map.put("DIS_CREATE_DATE", DateUtil.getNowTime());
		map.put("DIS_USER", LoginManager.getUserId());
		map.put("DIS_OPERATE_DATE", DateUtil.getNowTime());
		map.put("DIS_OPERATE_FLAG", "A");
		map.put("DIS_EDIT_LOCK", "N");
	}
	
	/**
	 * 按登录机构初始化默认值
	 * @param map
	 */
	public void insertParamsByAuth(Map<String,Object> map){
		map.put("DIS_DATA_FROM", "USER");
		map.put("DIS_DATA_DATE", StringUtil.isEmpty(map.get("dataDate"))? "2099-12-31" : map.get("dataDate"));
		// Unlike insertParams, the row belongs to the login institution, so DIS_BANK_ID and
		// DIS_BANK_NAME refer to the same institution.
		map.put("DIS_BANK_ID", LoginManager.getLogin().getInstId());
		map.put("DIS_BANK_NAME", Login.getCachedBank(instMapper).get(LoginManager.getLogin().getInstId()).getInstName());
		map.put("DIS_CURR_INST", LoginManager.getLogin().getInstId());
		map.put("DIS_CREATE_USER", LoginManager.getUserId());
		map.put("DIS_CREATE_DATE", DateUtil.getNowTime());
		map.put("DIS_USER", LoginManager.getUserId());
		map.put("DIS_OPERATE_DATE", DateUtil.getNowTime());
		map.put("DIS_OPERATE_FLAG", "A");
		map.put("DIS_EDIT_LOCK", "N");
	}
	
}
