## 任务数据窗口：报表 templateId 在机构 instId、日期 p.dataDate 的数据（singleSelectSoloColumnData.ajax），
## 新增、修改、查看（disDataEdit.do）、删除、合计、导入、导出与流程动作。由任务页以 new Function('p', 脚本)(p) 运行。
$!byteverify
$!uploadWinLog
$!uploadWin
$!fillMemoWin
var cfg = {ssId: '$ssId', flowId: '$flowId', stepId: '$stepId', e: '$e', templateId: '$templateId', instId: '$!instId' || p.instId,
	dataDate: p.dataDate, bKeys: [#foreach($k in $bKeys)'$k.columnId'#if($foreach.hasNext), #end#end]};
var hideItems = [#foreach($h in $hideItems)'$h'#if($foreach.hasNext), #end#end];
var store = Ext.create('Ext.data.Store', {fields: [#foreach($f in $fields)'$f'#if($foreach.hasNext), #end#end], pageSize: 20, autoLoad: true,
	proxy: {type: 'ajax', url: 'singleSelectSoloColumnData.ajax', reader: {type: 'json', rootProperty: 'commonColumnList', totalProperty: 'commonColumnListC'},
		extraParams: {f: '*.DIS0401', templateId: cfg.templateId, ssId: cfg.ssId, dataDate: cfg.dataDate, 'f.t.DIS_BANK_ID:eq': cfg.instId,
			'f.t.DIS_STEP_ID:eq': cfg.stepId}}});
function pkObject(row) {
	var pk = {};
	Ext.each(cfg.bKeys, function (k) { pk[k] = row.get(k) == null ? '' : String(row.get(k)); });
	return pk;
}
function selected(one) {
	var rows = grid.getSelection();
	if (!rows.length || (one && rows.length > 1)) {
		Ext.Msg.alert('提示', one ? '请选择一条数据' : '请选择数据');
		return null;
	}
	return one ? rows[0] : rows;
}
## 记录窗口的脚本由服务端生成
function edit(e, body) {
	Ext.Ajax.request({url: 'disDataEdit.do?' + Ext.Object.toQueryString({f: '*.DIS0201', ssId: cfg.ssId, templateId: cfg.templateId,
		flowId: cfg.flowId, stepId: cfg.stepId, e: e}), jsonData: body, success: function (r) {
		new Function('p', r.responseText)({store: store, templateId: cfg.templateId, instId: cfg.instId, dataDate: cfg.dataDate});
	}});
}
function editSelected(e) {
	var row = selected(true);
	row && edit(e, pkObject(row));
}
function actionParams(actionId, memo) {
	return Ext.Object.toQueryString({f: '*.DIS0201', ssId: cfg.ssId, flowId: cfg.flowId, stepId: cfg.stepId, actionId: actionId,
		reportId: cfg.templateId, instId: cfg.instId, dataDate: cfg.dataDate, memo: memo});
}
function doAction(actionId, actionName, needMemo) {
	var rows = grid.getSelection();
	var go = function (memo) {
		Ext.Ajax.request({url: 'singleProcessSwitch.ajax?' + actionParams(actionId, memo), jsonData: Ext.Array.map(rows, pkObject),
			success: function (r) {
				Ext.Msg.alert(actionName, r.responseText.charAt(0) === '{' ? Ext.decode(r.responseText).message : r.responseText);
				store.reload();
				p.taskStore && p.taskStore.reload();
			}});
	};
	if (needMemo === 'Y') {
		showMemoWin(actionName, go);
	} else {
		Ext.Msg.confirm(actionName, actionId === 'submit' ? '$alertConfig' : '确定' + actionName + '吗？', function (b) { b === 'yes' && go(''); });
	}
}
function deleteRows() {
	var rows = selected();
	rows && Ext.Msg.confirm('删除', '确定删除所选的 ' + rows.length + ' 条数据吗？', function (b) {
		b === 'yes' && Ext.Ajax.request({url: 'deleteDisDatas.ajax?' + Ext.Object.toQueryString({f: '*.DIS0201', templateId: cfg.templateId,
			dataDate: cfg.dataDate, bankId: cfg.instId, flowId: cfg.flowId, stepId: cfg.stepId}),
			jsonData: Ext.Array.map(rows, function (r) { return Ext.apply(pkObject(r), {DIS_DATA_FROM: r.get('DIS_DATA_FROM')}); }),
			success: function (r) { Ext.Msg.alert('删除', r.responseText); store.reload(); }});
	});
}
function totals() {
	Ext.Ajax.request({url: 'getRecordTotal.ajax', params: {f: '*.DIS0201', templateId: cfg.templateId, bankId: cfg.instId,
		dataDate: cfg.dataDate, flowId: cfg.flowId}, success: function (r) {
		Ext.create('Ext.window.Window', {title: '合计', width: 320, height: 300, layout: 'fit', modal: true, items: {xtype: 'grid',
			store: {fields: [], data: Ext.decode(r.responseText)},
			columns: [{text: '项目', dataIndex: 'TEXT', flex: 1, renderer: function (v, m, rec) { return v || rec.get('KEY'); }},
				{text: '条数', dataIndex: 'VAL', width: 80}]}}).show();
	}});
}
var search = Ext.create('Ext.form.field.ComboBox', {width: 150, editable: false, emptyText: '查询字段',
	store: [#foreach($c in $conditions)['$c.code', '#if($c.text)$c.text#{else}$c.code#end']#if($foreach.hasNext), #end#end]});
var searchValue = Ext.create('Ext.form.field.Text', {width: 150, emptyText: '查询值'});
var tbar = [search, searchValue, {text: '查询', itemId: 'query', handler: function () {
	store.getProxy().setExtraParam('colId', search.getValue());
	store.getProxy().setExtraParam('colValue', searchValue.getValue());
	store.loadPage(1);
}}, '-',
#if("$e" != "L")
#if("$!addNewAble" == "Y")
	{text: '新增', itemId: 'add', handler: function () { edit('A', {instId: cfg.instId, dataDate: cfg.dataDate}); }},
#end
	{text: '修改', itemId: 'edit', handler: function () { editSelected('E'); }},
#if("$!deleteAbled" == "Y")
	{text: '删除', itemId: 'delete', handler: deleteRows},
#end
	{text: '导入', itemId: 'import', handler: function () { showUploadWin({templateId: cfg.templateId}); }},
#end
	{text: '查看', itemId: 'view', handler: function () { editSelected('L'); }},
	{text: '合计', itemId: 'total', handler: totals},
	{text: '导出', itemId: 'export', handler: function () {
		window.location = 'exportSingleReport.do?' + Ext.Object.toQueryString({f: '*.DIS0401', templateId: cfg.templateId, ssId: cfg.ssId,
			fs: ['DIS_BANK_ID', 'DIS_DATA_DATE'], vs: [cfg.instId, cfg.dataDate]});
	}}, '-'
#foreach($a in $actionList)
	, {text: '$a.actionName', itemId: '$a.actionId', handler: function () { doAction('$a.actionId', '$a.actionName', '$!a.needMemo'); }}
#end
];
var grid = Ext.create('Ext.grid.Panel', {store: store, selModel: {type: 'checkboxmodel'}, tbar: {xtype: 'toolbar', overflowHandler: 'menu', items: tbar},
	columns: [#foreach($c in $columns)$c#if($foreach.hasNext), #end#end],
	listeners: {itemdblclick: function () { editSelected('L'); }},
	bbar: {xtype: 'pagingtoolbar', store: store, displayInfo: true}});
Ext.each(hideItems, function (id) { var c = grid.down('#' + id); c && c.hide(); });
Ext.create('Ext.window.Window', {title: '$!templateName - $!instName - ' + cfg.dataDate, width: 1000, height: 560, layout: 'fit',
	modal: true, maximizable: true, items: grid}).show();
