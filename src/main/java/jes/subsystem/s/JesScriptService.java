package jes.subsystem.s;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 存储的脚本（jes_script）
 */
@Service
public class JesScriptService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 没有时为 null */
	public String getScriptContent(String resId, String scriptCode, String scriptAttr) {
		List<String> list = jdbcTemplate.queryForList(
				"select SCRIPT_CONTENT from jes_script where RES_ID=? and SCRIPT_CODE=? and SCRIPT_ATTRI=?",
				String.class, resId, scriptCode, scriptAttr);
		return list.isEmpty() ? null : list.get(0);
	}
}
