package jes.ioc.dao.dis;

/**
 * 业务数据及子表数据
 */
public interface DisDataWriteAndSubMapper {
}
