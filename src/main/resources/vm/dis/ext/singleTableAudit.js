## 单表数据页：模板数据的表格（singleSelectSoloColumnData.ajax）、查询条件与本步骤的按钮。
## singleTableFill.js 设 $fill 后引入本模板（填报页另有 bankId、dataDate、fromStepId 与按钮开关）。
$!byteverify
$!idCardRegCheck
$!uploadWin
$!uploadWinLog
#if($fill)
var req = {}, cfg = {fromStepId: '$fromStepId', bankId: '$bankId', dataDate: '$dataDate'};
#else
var req = $requestParams, cfg = {fromStepId: req.fromStepId || '$!stepId', bankId: req.bankId || 'GLOBAL', dataDate: req.dataDate || '2099-12-31'};
#end
Ext.apply(cfg, {ssId: '$ssId', templateId: '$templateId', flowId: '$!flowId', stepId: '$!stepId', tableName: '$tableName', keys: "$keys",
	businessKey: [#foreach($k in $businessKey)'$k'#if($foreach.hasNext), #end#end]});
var store = Ext.create('Ext.data.Store', {
	fields: [#foreach($f in $storeFiledList)'$f'#if($foreach.hasNext), #end#end], pageSize: 20, autoLoad: true,
	proxy: {type: 'ajax', url: 'singleSelectSoloColumnData.ajax', extraParams: {f: '*.DIS0401', templateId: cfg.templateId, ssId: cfg.ssId,
		stepId: cfg.stepId, dataDate: req.dataDate#if($fill) || cfg.dataDate#end#if($insideName), '$insideName': '$insideValue'#end},
		reader: {type: 'json', rootProperty: 'commonColumnList', totalProperty: 'commonColumnListC'}}
});
function selected(one) {
	var rows = grid.getSelection();
	if (!rows.length || (one && rows.length > 1)) {
		Ext.Msg.alert('提示', one ? '请选择一条数据' : '请选择数据');
		return null;
	}
	return one ? rows[0] : rows;
}
function pkObject(row) {
	var pk = {};
	Ext.each(cfg.businessKey, function (k) { pk[k] = row.get(k) == null ? '' : String(row.get(k)); });
	return pk;
}
## 记录窗口的脚本由服务端生成，p.store 为保存后要刷新的数据
function openScript(url, params, body) {
	Ext.Ajax.request({url: url, params: params, jsonData: body, success: function (r) { new Function('p', r.responseText)({store: store}); }});
}
function openRecord(url) {
	var row = selected(true);
	row && openScript(url, null, {templateId: cfg.templateId, ssId: cfg.ssId, flowId: cfg.flowId, stepId: cfg.stepId,
		fromStepId: cfg.fromStepId, pkObject: pkObject(row), bankId: row.get('DIS_BANK_ID'), dataDate: row.get('DIS_DATA_DATE')});
}
function doAction(actionId, actionName, needMemo) {
	var rows = selected();
	if (!rows) { return; }
	var go = function (memo) {
		Ext.Ajax.request({url: 'singleProcessSwitch.ajax?f=*.DIS0401', jsonData: Ext.Array.map(rows, function (r) {
			return Ext.apply({}, {flowId: cfg.flowId, stepId: cfg.stepId, actionId: actionId, tableName: cfg.tableName,
				pkParams: cfg.keys, memo: memo, ssId: cfg.ssId, templateId: cfg.templateId,
				reportId: cfg.templateId, instId: r.get('DIS_BANK_ID'), dataDate: r.get('DIS_DATA_DATE')}, r.getData());
		}), success: function (r) { Ext.Msg.alert(actionName, r.responseText); store.reload(); }});
	};
	if (needMemo === 'Y') {
		Ext.Msg.prompt(actionName, '请填写意见', function (b, memo) { b === 'ok' && go(memo); }, null, true);
	} else {
		Ext.Msg.confirm(actionName, '确定' + actionName + '所选的 ' + rows.length + ' 条数据吗？', function (b) { b === 'yes' && go(''); });
	}
}
function deleteRows() {
	var rows = selected();
	rows && Ext.Msg.confirm('删除', '确定删除所选的 ' + rows.length + ' 条数据吗？', function (b) {
		if (b !== 'yes') { return; }
		Ext.each(rows, function (row) {
			Ext.Ajax.request({url: 'deleteSingleData.ajax?f=*.DIS0401', jsonData: {pkObject: pkObject(row), templateId: cfg.templateId,
				ssId: cfg.ssId, flowId: cfg.flowId, stepId: cfg.stepId, fromStepId: cfg.fromStepId,
				DIS_DATA_FROM: row.get('DIS_DATA_FROM'), DIS_CURR_STEP: row.get('DIS_CURR_STEP')},
				success: function (r) { Ext.toast(r.responseText); store.reload(); }});
		});
	});
}
function verifyResults() {
	var vs = Ext.create('Ext.data.Store', {fields: [], pageSize: 20, autoLoad: true, proxy: {type: 'ajax', url: 'getVerifyInfoList.ajax',
		extraParams: {f: '*.DIS0401', templateId: cfg.templateId}, reader: {type: 'json', rootProperty: 'datas', totalProperty: 'total'}}});
	Ext.create('Ext.window.Window', {title: '校验结果', width: 860, height: 420, layout: 'fit', modal: true, items: {xtype: 'grid', store: vs,
		columns: [{text: '模板', dataIndex: 'TEMPLATE_NAME', width: 160}, {text: '主键', dataIndex: 'KEY_DESC', width: 220},
			{text: '字段', dataIndex: 'COL_NAME', width: 120}, {text: '错误信息', dataIndex: 'ERROR_INFO', flex: 1, renderer: Ext.htmlEncode}],
		bbar: {xtype: 'pagingtoolbar', store: vs}},
		buttons: [{text: '导出', handler: function () {
			window.location = 'singleExportVerify.do?' + Ext.Object.toQueryString({f: '*.DIS0401', ssId: cfg.ssId, templateId: cfg.templateId});
		}}]}).show();
}
var search = Ext.create('Ext.form.field.ComboBox', {width: 160, editable: false, emptyText: '查询字段',
	store: [#foreach($c in $colConditionList)['$c.code', '#if($c.text)$c.text#{else}$c.code#end']#if($foreach.hasNext), #end#end]});
var searchValue = Ext.create('Ext.form.field.Text', {width: 160, emptyText: '查询值'});
var tbar = [search, searchValue, {text: '查询', handler: function () {
	store.getProxy().setExtraParam('colId', search.getValue());
	store.getProxy().setExtraParam('colValue', searchValue.getValue());
	store.loadPage(1);
}}, '-',
#if("$!addNewAble" == "Y" && (!$fill || $allowAdd))
	{text: '新增', handler: function () {
		openScript('getSingleSoloInsertPage.ajax', {f: '*.DIS0401', templateId: cfg.templateId, ssId: cfg.ssId, flowId: cfg.flowId,
			stepId: cfg.stepId, fromStepId: cfg.fromStepId, dataDate: cfg.dataDate, bankId: cfg.bankId});
	}},
#if($fill)
	{text: '新增行', handler: function () { rowEditing.cancelEdit(); store.insert(0, {}); rowEditing.startEdit(0, 0); }},
#end
#end
	{text: '修改', handler: function () { openRecord('getSingleSoloUpdatePage.do?f=*.DIS0401'); }},
	{text: '查看', handler: function () { openRecord('getSingleViewPage.do?f=*.DIS0401'); }},
#if("$!deleteAbled" == "Y" && !$deleteBtn)
	{text: '删除', handler: deleteRows},
#end
#if(!$allowCheck)
	{text: '校验', handler: function () {
		Ext.Ajax.request({url: 'disExtAsynVerify.ajax', params: {f: '*.DIS0401', templateId: cfg.templateId, dataDate: cfg.dataDate,
			stepId: cfg.stepId, bankId: cfg.bankId}, success: function (r) { showOnlineLog(r.responseText.replace(/"/g, ''), '校验日志'); }});
	}},
#end
	{text: '校验结果', handler: verifyResults},
	{text: '导出', handler: function () {
		var q = {f: '*.DIS0401', templateId: cfg.templateId, ssId: cfg.ssId};
		if (search.getValue() && searchValue.getValue()) { q.fs = 't.' + search.getValue(); q.vs = searchValue.getValue(); }
		window.location = 'exportSingleReport.do?' + Ext.Object.toQueryString(q);
	}},
#if(!$isShow)
	{text: '导入', handler: function () { showUploadWin(); }},
#end
	'-'
#foreach($a in $actionList)
	, {text: '$a.actionName', handler: function () { doAction('$a.actionId', '$a.actionName', '$!a.needMemo'); }}
#end
];
$!expendButton
#if($fill)
## 填报页表格的行编辑：新增的行以 saveDataWrite.ajax 保存（已有的行在修改窗口中编辑）
var rowEditing = Ext.create('Ext.grid.plugin.RowEditing', {clicksToEdit: 2, listeners: {
	beforeedit: function (ed, e) { return e.record.phantom; },
	canceledit: function (ed, e) { store.remove(e.record); },
	edit: function (ed, e) {
		var v = {};
		Ext.Object.each(e.newValues, function (k, x) { x != null && x !== '' && (v[k] = Ext.isDate(x) ? Ext.Date.format(x, 'Y-m-d') : x); });
		Ext.Ajax.request({url: 'saveDataWrite.ajax?f=*.DIS0401', params: Ext.apply({templateId: cfg.templateId,
			dataDate: v.DIS_DATA_DATE || cfg.dataDate, instId: v.DIS_BANK_ID || cfg.bankId}, v), success: function (r) {
			var res = Ext.decode(r.responseText);
			res.success ? store.reload() : Ext.Msg.alert('保存失败', res.msg);
		}});
	}}});
#end
var grid = Ext.create('Ext.grid.Panel', {title: '$templateName', store: store, selModel: {type: 'checkboxmodel'}, tbar: {xtype: 'toolbar', overflowHandler: 'menu', items: tbar},
#if($fill)
	plugins: [rowEditing],
#end
	columns: [#foreach($c in $columnList)$c#if($foreach.hasNext), #end#end],
	bbar: {xtype: 'pagingtoolbar', store: store, displayInfo: true}});
Ext.create('Ext.container.Viewport', {layout: 'fit', items: grid});
