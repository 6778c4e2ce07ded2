/*
 * Builds the institution tree of the current user for one subsystem. It loads the institutions
 * granted in jes_inst_authority, attaches each to its parent when that parent is also granted, and
 * returns the roots as a JSON string.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.pub.runtime.LoginManager;
import jes.utils.StringUtil;

/**
 * 当前用户有权限的机构树
 */
@Service
public class InstTreeService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 机构树的 JSON：[{id, text, leaf, children}]，上级不在权限内的机构为根 */
	public Object makeAuthorityTree(String ssId) {
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(
				"select i.INST_ID, i.INST_NAME, i.PARENT_ID from jes_inst i where exists (select 1 from jes_inst_authority a"
						+ " where a.INST_ID=i.INST_ID and a.SS_ID=? and a.USER_ID=?) order by i.INST_ID",
				ssId, LoginManager.getUserId());
		// The first pass creates every node, so the second pass can attach a child whose parent
		// comes later in INST_ID order.
		Map<Object, Map<String, Object>> nodes = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> node = new LinkedHashMap<String, Object>();
			node.put("id", row.get("INST_ID"));
			node.put("text", row.get("INST_NAME"));
			node.put("children", new ArrayList<Object>());
			nodes.put(row.get("INST_ID"), node);
		}
		List<Object> roots = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> parent = nodes.get(row.get("PARENT_ID"));
			Map<String, Object> node = nodes.get(row.get("INST_ID"));
			// A parent that is not granted, or a null PARENT_ID, makes the node a root. For
			// example, granted 01 and 0101, with 01's parent 00, gives root 01 with child 0101.
			if (parent == null) {
				roots.add(node);
			} else {
				((List<Object>) parent.get("children")).add(node);
			}
		}
		for (Map<String, Object> node : nodes.values()) {
			// leaf is set only after linking, and is true only for nodes that received no
			// children.
			node.put("leaf", ((List<?>) node.get("children")).isEmpty());
		}
		return StringUtil.jsonFromObject(roots);
	}
}
