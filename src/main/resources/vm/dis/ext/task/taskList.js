## 任务列表页：有权限的机构树、本步骤的任务概要与任务表格（getDisFlowTaskList.ajax），打开任务数据（disDataList.do），执行流程动作
$!onlineLogWindow
var cfg = {ssId: '$ssId', flowId: '$flowId', stepId: '$stepId', e: '$!e'};
var hideItems = [#foreach($h in $hideItems)'$h'#if($foreach.hasNext), #end#end];
var store = Ext.create('Ext.data.Store', {fields: [], pageSize: 20, autoLoad: true,
	proxy: {type: 'ajax', url: 'getDisFlowTaskList.ajax', reader: {type: 'json', rootProperty: 'datas', totalProperty: 'total'},
		extraParams: {f: '*.DIS0201', ssId: cfg.ssId, flowId: cfg.flowId, stepId: cfg.stepId, 'f.DTIS.TT_ID:eq': '$!ttId',
			'f.DTIS.REPORT_ID:eq': '$!templateId', 'f.DTIS.INST_ID:eq': '$!instId', 'f.DTIS.DATA_DATE:eq': '$!dataDate'}}});
function filter(name, value) {
	store.getProxy().setExtraParam(name, value);
	store.loadPage(1);
}
function selected() {
	var rows = grid.getSelection();
	rows.length || Ext.Msg.alert('提示', '请选择任务');
	return rows;
}
## 任务数据窗口的脚本由服务端生成，p 为该任务
function openData(task) {
	Ext.Ajax.request({url: 'disDataList.do', params: {f: '*.DIS0201', ssId: cfg.ssId, templateId: task.REPORT_ID, flowId: cfg.flowId,
		stepId: cfg.stepId, e: cfg.e, ttId: task.TT_ID, instId: task.INST_ID, dataDate: task.DATA_DATE},
		success: function (r) { new Function('p', r.responseText)({instId: task.INST_ID, dataDate: task.DATA_DATE, taskStore: store}); }});
}
function doAction(actionId, actionName, needMemo) {
	var rows = selected();
	if (!rows.length) { return; }
	var go = function (memo) {
		Ext.each(rows, function (row) {
			Ext.Ajax.request({url: 'singleProcessSwitch.ajax?' + Ext.Object.toQueryString({f: '*.DIS0201', ssId: cfg.ssId, flowId: cfg.flowId,
				stepId: cfg.stepId, actionId: actionId, reportId: row.get('REPORT_ID'), instId: row.get('INST_ID'),
				dataDate: row.get('DATA_DATE'), ttId: row.get('TT_ID'), memo: memo}), jsonData: [],
				success: function (r) { Ext.toast(actionName + '：' + (r.responseText.charAt(0) === '{' ? Ext.decode(r.responseText).message : r.responseText)); store.reload(); }});
		});
	};
	if (needMemo === 'Y') {
		Ext.Msg.prompt(actionName, '请填写意见', function (b, memo) { b === 'ok' && go(memo); }, null, true);
	} else {
		Ext.Msg.confirm(actionName, actionId === 'submit' ? '$alertConfig' : '确定' + actionName + '所选的任务吗？', function (b) { b === 'yes' && go(''); });
	}
}
var tree = Ext.create('Ext.tree.Panel', {title: '机构', region: 'center', rootVisible: false,
	store: Ext.create('Ext.data.TreeStore', {root: {expanded: true, children: $organList}}),
	listeners: {itemclick: function (v, node) { filter('f.DTIS.INST_ID:eq', node.getId()); }}});
var brief = Ext.create('Ext.grid.Panel', {title: '任务概要', region: 'south', height: 220, split: true,
	store: {fields: [], data: [#foreach($b in $briefTaskList){REPORT_ID: '$b.REPORT_ID', TEMPLATE_NAME: '$!b.TEMPLATE_NAME', TASK_COUNT: '$b.TASK_COUNT'}#if($foreach.hasNext), #end#end]},
	columns: [{text: '报表', dataIndex: 'TEMPLATE_NAME', flex: 1}, {text: '任务数', dataIndex: 'TASK_COUNT', width: 70}],
	listeners: {itemclick: function (v, rec) { filter('f.DTIS.REPORT_ID:eq', rec.get('REPORT_ID')); }}});
var date = Ext.create('Ext.form.field.Date', {emptyText: '数据日期', format: 'Y-m-d', width: 140});
var grid = Ext.create('Ext.grid.Panel', {title: '任务列表', region: 'center', store: store, selModel: {type: 'checkboxmodel'},
	tbar: [date, {text: '查询', itemId: 'query', handler: function () { filter('f.DTIS.DATA_DATE:eq', Ext.Date.format(date.getValue(), 'Y-m-d') || ''); }},
		{text: '全部', itemId: 'all', handler: function () {
			Ext.each(['TT_ID', 'REPORT_ID', 'INST_ID', 'DATA_DATE'], function (c) { store.getProxy().setExtraParam('f.DTIS.' + c + ':eq', ''); });
			store.loadPage(1);
		}}, '-',
		{text: '数据', itemId: 'data', handler: function () { var rows = selected(); rows.length && openData(rows[0].getData()); }}
#foreach($a in $actionList)
		, {text: '$a.actionName', itemId: '$a.actionId', handler: function () { doAction('$a.actionId', '$a.actionName', '$!a.needMemo'); }}
#end
	],
	columns: [{text: '任务', dataIndex: 'TT_NAME', width: 160}, {text: '报表', dataIndex: 'TEMPLATE_NAME', flex: 1},
		{text: '机构', dataIndex: 'INST_NAME', width: 140}, {text: '数据日期', dataIndex: 'DATA_DATE', width: 100},
		{text: '步骤', dataIndex: 'STEP_ID', width: 90}, {text: '状态', dataIndex: 'STATUS', width: 80},
		{text: '校验状态', dataIndex: 'VERIFY_STATUS', width: 90}],
	listeners: {itemdblclick: function (v, rec) { openData(rec.getData()); }},
	bbar: {xtype: 'pagingtoolbar', store: store, displayInfo: true}});
Ext.each(hideItems, function (id) { var c = grid.down('#' + id); c && c.hide(); });
Ext.create('Ext.container.Viewport', {layout: 'border', items: [{region: 'west', width: 260, split: true, layout: 'border', border: false,
	items: [tree, brief]}, grid]});
