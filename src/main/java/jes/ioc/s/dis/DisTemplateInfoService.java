package jes.ioc.s.dis;

import org.springframework.stereotype.Service;

/**
 * 模板信息服务
 */
@Service
public class DisTemplateInfoService {
}
