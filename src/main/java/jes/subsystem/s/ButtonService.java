/*
 * Finds an extension button's script-template path in jes_button by subsystem id and button key.
 */
package jes.subsystem.s;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.pub.model.ButtonModel;

/**
 * 扩展按钮配置（jes_button）
 */
@Service
public class ButtonService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 没有配置时返回路径为 null 的按钮 */
	public ButtonModel getButtonByKey(String ssId, String key) {
		List<String> paths = jdbcTemplate.queryForList(
				"select HTTL_JS_CLASS_PATH from jes_button where SS_ID=? and BUTTON_KEY=?", String.class, ssId, key);
		// The first matching row wins. With no row, a ButtonModel is still returned, and its
		// script renders as an empty string.
		return new ButtonModel(paths.isEmpty() ? null : paths.get(0));
	}
}
