/*
 * Serializable institution bean with an id and a name, filled by InstMapper.selectAll and keyed by
 * id in Login.getCachedBank.
 */
package jes.pub.entity;

import java.io.Serializable;

/**
 * 机构
 */
public class Inst implements Serializable {

	private static final long serialVersionUID = 1L;

	private String instId;

	private String instName;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}
}
