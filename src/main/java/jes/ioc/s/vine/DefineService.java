/*
 * Looks up the main task definition of a subsystem: the vine_task_define row with MAIN_FLAG 'Y'
 * for the given SS_ID.
 */
package jes.ioc.s.vine;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.vine.entity.TaskDefine;

/**
 * 体系的任务定义（vine_task_define）
 */
@Service
public class DefineService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 体系的主任务定义，没有时为 null */
	public TaskDefine getMainDefineBySsId(String ssId) {
		// Only FLOWS is selected, so other TaskDefine properties keep their defaults. If several
		// main rows exist, the first returned is used.
		List<TaskDefine> list = jdbcTemplate.query(
				"select FLOWS from vine_task_define where SS_ID=? and MAIN_FLAG='Y'",
				new BeanPropertyRowMapper<TaskDefine>(TaskDefine.class), ssId);
		return list.isEmpty() ? null : list.get(0);
	}
}
