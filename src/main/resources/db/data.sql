-- 启动所需：一个机构、一个用户及其权限
INSERT IGNORE INTO jes_inst (INST_ID, INST_NAME, PARENT_ID) VALUES ('100000', '总行', NULL);
INSERT IGNORE INTO jes_department (DEPART_ID, DEPART_NAME) VALUES ('D01', '数据管理部');
INSERT IGNORE INTO jes_user (USER_ID, USER_NAME, INST_ID, DEPART_ID) VALUES ('admin', '管理员', '100000', 'D01');
INSERT IGNORE INTO jes_inst_authority (INST_ID, USER_ID, SS_ID) VALUES ('100000', 'admin', 'DIS');
