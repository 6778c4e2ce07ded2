/*
 * MyBatis mapper returning every jes_inst institution, id and name only, ordered by INST_ID.
 */
package jes.subsystem.dao;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import jes.pub.entity.Inst;

/**
 * 机构
 */
public interface InstMapper {

	@Select("select INST_ID, INST_NAME from jes_inst order by INST_ID")
	List<Inst> selectAll();
}
