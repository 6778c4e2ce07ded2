/*
 * Serializable user bean holding user, institution and department ids. LoginFilter fills it from
 * the USER_ID, INST_ID and DEPART_ID columns by property-name mapping.
 */
package jes.pub.entity;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private String instId;

	private String departId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}
}
