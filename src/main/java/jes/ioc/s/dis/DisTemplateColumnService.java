package jes.ioc.s.dis;

import org.springframework.stereotype.Service;

/**
 * 模板列服务
 */
@Service
public class DisTemplateColumnService {
}
