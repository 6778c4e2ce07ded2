## 单条记录窗口：按分组（columnJsMap）显示字段编辑器。新增/修改时保存、校验、提交；查看（singleViewTemplate*.js 设 $view）时只读并可执行流程动作。
## 由页面以 new Function('p', 脚本)(p) 运行，p.store 为保存后要刷新的数据。
var p = (typeof p !== 'undefined' && p) || {};
$!byteverify
var cfg = {templateId: '$!templateId', ssId: '$!ssId', flowId: '$!flowId', stepId: '$!stepId', fromStepId: '$!fromStepId', tableName: '$!tableName',
	dataDate: '$!dataDate', bankId: '#if($bankId)$bankId#{else}$!instId#end', dataKey: '$!dataKey', pkParams: "$!pkParams",
	saveUrl: '$!saveUpdateUrl', updateUrl: '#if($saveUpdateUrl2 && !$view)$saveUpdateUrl2#{else}$!saveUpdateUrl#end'};
$!exValid
var groups = [];
#foreach($g in $columnJsMap.entrySet())
var items = [#foreach($js in $g.value)$js#if($foreach.hasNext), #end#end];
groups.push({xtype: 'fieldset', title: '$!g.key' || undefined, layout: 'column', defaults: {columnWidth: 0.5, labelWidth: 120, margin: '0 10 6 0'},
	hidden: '$!g.key' === 'hidden' || !Ext.Array.some(items, function (i) { return !i.hidden; }), items: items});
#end
var form = Ext.create('Ext.form.Panel', {bodyPadding: 10, scrollable: true, items: groups.concat([
	{xtype: 'hiddenfield', name: 'templateId', value: cfg.templateId}, {xtype: 'hiddenfield', name: 'dataDate', value: cfg.dataDate}])});
if (!form.query('field[hidden=false]').length) {
	form.add({xtype: 'displayfield', value: '查无数据'});
}
function done(msg) {
	Ext.Msg.alert('$!mainTitle', msg);
	p.store && p.store.reload();
}
function save(then) {
	if (!form.isValid()) { return Ext.Msg.alert('提示', '请检查填写的内容'); }
	form.submit({url: cfg.dataKey ? cfg.updateUrl : cfg.saveUrl, params: {dataKey: cfg.dataKey}, waitMsg: '保存中…',
		success: function (f, a) {
			var r = a.result.result || {};
			cfg.dataKey = r.dataKey || cfg.dataKey;
			cfg.pkParams = r.pkParams || cfg.pkParams;
			cfg.verifyState = r.verifyState;
			then ? then() : done(a.result.msg + (r.verifyState ? '（校验：' + r.verifyState + '）' : ''));
		},
		failure: function (f, a) { Ext.Msg.alert('保存失败', a.result ? a.result.msg : '保存失败'); }});
}
function doAction(actionId, actionName, needMemo) {
	var go = function (memo) {
		Ext.Ajax.request({url: 'singleProcessSwitch.ajax?f=*.DIS0401', jsonData: [{flowId: cfg.flowId, stepId: cfg.stepId, actionId: actionId,
			tableName: cfg.tableName, pkParams: cfg.pkParams, memo: memo, ssId: cfg.ssId, templateId: cfg.templateId,
			reportId: cfg.templateId, instId: cfg.bankId, dataDate: cfg.dataDate}],
			success: function (r) { win.close(); done(r.responseText); }});
	};
	if (needMemo === 'Y') {
		Ext.Msg.prompt(actionName, '请填写意见', function (b, memo) { b === 'ok' && go(memo); }, null, true);
	} else {
		go('');
	}
}
var buttons = [];
#if(!$view)
buttons.push({text: '保存', handler: function () { save(); }});
#if($upChShow || !$dataKey)
buttons.push({text: '校验', handler: function () {
	if (!form.isValid()) { return; }
	form.submit({url: 'disExtSingleVerify.ajax?f=*.DIS0401', params: {dataKey: cfg.dataKey, bankId: cfg.bankId, flowId: cfg.flowId,
		stepId: cfg.stepId, fromStepId: cfg.fromStepId}, success: function (f, a) {
			cfg.dataKey = cfg.dataKey || (a.result.result || {}).dataKey;
			done(a.result.msg);
		}, failure: function (f, a) { Ext.Msg.alert('校验', a.result ? a.result.msg : '校验失败'); }});
}});
#end
#if($actionId && !$hideSubmit)
buttons.push({text: '$actionName', handler: function () {
	save(function () {
		if (cfg.verifyState === 'NOPASS' && '$!forceSubmit' !== 'Y') { return done('校验未通过，不能$actionName'); }
		doAction('$actionId', '$actionName', '$!needMemo');
	});
}});
#end
#end
#if(!$hideSubmit)
#foreach($a in $actionList)
buttons.push({text: '$a.actionName', handler: function () { doAction('$a.actionId', '$a.actionName', '$!a.needMemo'); }});
#end
#end
#if($view && $dataKey)
buttons.push({text: '校验结果', handler: function () {
	var vs = Ext.create('Ext.data.Store', {fields: [], autoLoad: true, proxy: {type: 'ajax', url: 'getSingleVerifyInfoList.ajax',
		extraParams: {f: '*.DIS0401', templateId: cfg.templateId, dataKey: cfg.dataKey}, reader: {type: 'json', rootProperty: 'datas', totalProperty: 'total'}}});
	Ext.create('Ext.window.Window', {title: '校验结果', width: 700, height: 360, layout: 'fit', modal: true, items: {xtype: 'grid', store: vs,
		columns: [{text: '字段', dataIndex: 'COL_NAME', width: 140}, {text: '错误信息', dataIndex: 'ERROR_INFO', flex: 1, renderer: Ext.htmlEncode}]}}).show();
}});
#end
$!backMessages
$!expendButton
buttons.push({text: '关闭', handler: function () { win.close(); }});
var win = Ext.create('Ext.window.Window', {title: '#if($title)$title - #end$!mainTitle', width: 900, height: 560, layout: 'fit', modal: true, maximizable: true,
	items: form, buttons: buttons});
win.show();
Ext.Object.each(#if($columnDataDesc)$columnDataDesc#{else}{}#end, function (k, v) {
	var f = form.getForm().findField(k);
	if (v && f && f.labelEl) { f.labelEl.dom.title = v; }
});
