-- 示例（手工载入，见 README；db-start.sh 与测试不载入）：模板 EX01（子系统 DIS，三列加 DIS_ 列）、其业务表 ex_customer 两行（填报、审核各一）、
-- 流程 EXFLOW（start/fill/audit/end）绑定到模板、机构 100000 在 2026-11-30 的一个任务
INSERT IGNORE INTO dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, ADDNEWABLE, DELETEABLE)
	VALUES ('EX01', '示例客户', 'DIS', 'ex_customer', 'Y', 'Y');
INSERT IGNORE INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, ITEM_TYPE, EDITABLE, DISPLAY_IN_LIST,
	DISPLAY_IN_CARD, VALUE_TYPE, MAX_LENGTH, VIEW_ORDER) VALUES
	('EX01', 'CUST_NO', '客户号', 'Y', 'textfield', 'Y', 'Y', 'Y', 'C', 20, 1),
	('EX01', 'CUST_NAME', '客户名称', 'N', 'textfield', 'Y', 'Y', 'Y', 'C', 100, 2),
	('EX01', 'AMOUNT', '金额', 'N', 'numberfield', 'Y', 'Y', 'Y', 'N', 20, 3),
	('EX01', 'DIS_DATA_DATE', '数据日期', 'Y', 'datefield', 'N', 'Y', 'Y', 'C', 10, 4),
	('EX01', 'DIS_BANK_ID', '机构', 'Y', 'textfield', 'N', 'Y', 'Y', 'C', 50, 5),
	('EX01', 'DIS_USER', '填报人', 'N', NULL, 'N', 'Y', 'N', 'C', 50, 6),
	('EX01', 'DIS_DATA_FROM', '数据来源', 'N', NULL, 'N', 'N', 'N', 'C', 10, 7),
	('EX01', 'DIS_OPERATE_FLAG', '操作标识', 'N', NULL, 'N', 'N', 'N', 'C', 1, 8),
	('EX01', 'DIS_EDIT_LOCK', '锁', 'N', NULL, 'N', 'N', 'N', 'C', 1, 9),
	('EX01', 'DIS_VERIFY_STATUS', '校验状态', 'N', NULL, 'N', 'Y', 'N', 'C', 10, 10),
	('EX01', 'DIS_OPERATE_DATE', '操作时间', 'N', NULL, 'N', 'N', 'N', 'C', 20, 11);
CREATE TABLE IF NOT EXISTS ex_customer (CUST_NO VARCHAR(20), CUST_NAME VARCHAR(100), AMOUNT INT,
	DIS_DATA_DATE VARCHAR(10), DIS_BANK_ID VARCHAR(50), DIS_USER VARCHAR(50), DIS_DATA_FROM VARCHAR(10), DIS_OPERATE_FLAG CHAR(1),
	DIS_EDIT_LOCK CHAR(1), DIS_VERIFY_STATUS VARCHAR(10), DIS_OPERATE_DATE VARCHAR(20), DIS_STEP_ID VARCHAR(50),
	DIS_CURR_STEP VARCHAR(50), DIS_PRE_STEP VARCHAR(50), DIS_FLOW_STATUS VARCHAR(50), DIS_PRE_OPT_USER VARCHAR(50),
	DIS_PRE_OPT_DATE VARCHAR(20), DIS_MODIFY_USER VARCHAR(50), DIS_MODIFY_DATE VARCHAR(20), DIS_CURR_INST VARCHAR(50),
	DIS_CREATE_USER VARCHAR(50), DIS_CREATE_DATE VARCHAR(20), DIS_BANK_NAME VARCHAR(200),
	PRIMARY KEY (CUST_NO, DIS_DATA_DATE, DIS_BANK_ID)) DEFAULT CHARSET=utf8mb4;
INSERT IGNORE INTO ex_customer (CUST_NO, CUST_NAME, AMOUNT, DIS_DATA_DATE, DIS_BANK_ID, DIS_USER, DIS_DATA_FROM, DIS_OPERATE_FLAG,
	DIS_EDIT_LOCK, DIS_STEP_ID, DIS_CURR_STEP) VALUES ('C001', '张三', 1000, '2026-11-30', '100000', 'admin', 'USER', 'A', 'N', 'fill', 'fill'),
	('C002', '李四', 2500, '2026-11-30', '100000', 'admin', 'USER', 'A', 'N', 'audit', 'audit');

INSERT IGNORE INTO vine_flow (FLOW_ID, FLOW_NAME, FIRST_STEP) VALUES ('EXFLOW', '示例流程', 'start');
INSERT IGNORE INTO vine_step (FLOW_ID, STEP_ID, STEP_NAME, STEP_ORDER) VALUES
	('EXFLOW', 'start', '开始', 0), ('EXFLOW', 'fill', '填报', 1), ('EXFLOW', 'audit', '审核', 2), ('EXFLOW', 'end', '结束', 3);
INSERT IGNORE INTO vine_action (FLOW_ID, ACTION_ID, ACTION_NAME, FROM_STEP_ID, TO_STEP_ID, STATUS_ALIAS, NEED_MEMO, ACTION_ORDER) VALUES
	('EXFLOW', 'submit', '提交', 'fill', 'audit', '待审核', 'N', 1), ('EXFLOW', 'back', '退回', 'audit', 'fill', '退回', 'Y', 2),
	('EXFLOW', 'pass', '通过', 'audit', 'end', '已审核', 'N', 3);
-- 任务页的动作移动任务的数据（DIS_STEP_ID）
DELETE FROM vine_action_trigger WHERE FLOW_ID='EXFLOW';
INSERT INTO vine_action_trigger (FLOW_ID, ACTION_ID, BEFORE_AFTER, TRIGGER_BEAN, TRIGGER_ORDER) VALUES
	('EXFLOW', 'submit', 'B', 'disExtUpdateDataStepService', 1), ('EXFLOW', 'back', 'B', 'disExtUpdateDataStepService', 1),
	('EXFLOW', 'pass', 'B', 'disExtUpdateDataStepService', 1);
INSERT INTO vine_task_define (SS_ID, FLOWS, MAIN_FLAG) SELECT 'DIS', 'EXFLOW', 'Y' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM vine_task_define WHERE SS_ID='DIS' AND MAIN_FLAG='Y');
INSERT IGNORE INTO dis_ext_single_config (TEMPLATE_ID, SINGLE_FLOW_ID) VALUES ('EX01', 'EXFLOW');

INSERT IGNORE INTO vine_task_template (TT_ID, TT_NAME) VALUES ('EXTT', '示例任务');
INSERT IGNORE INTO vine_task_instance (TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS) VALUES ('EXTT', '2026-11-30', 'run');
INSERT IGNORE INTO dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, STEP_INST_ID, STEP_ID, FLOW_ID, VERIFY_STATUS, INST_ID)
	VALUES ('EXTT', 'EX01', '2026-11-30', '100000', 'fill', 'EXFLOW', 'PASS', '100000');
INSERT IGNORE INTO jes_res_authority (RES_IMP_ID, SS_ID, RES_ID, USER_ID) VALUES ('EX01', 'DIS', 'TEMPLATE_TPL', 'admin');
