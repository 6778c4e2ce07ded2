package jes.ioc.dao.dis;

/**
 * 模板列
 */
public interface DisTemplateColumnMapper {
}
