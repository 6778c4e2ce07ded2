## 任务数据的记录窗口：按分组（columnJsMap）显示字段编辑器，e 为 A 新增、E 修改、L 查看；保存（saveDisData.ajax）与流程动作。
## 由数据窗口以 new Function('p', 脚本)(p) 运行，p 有 store、templateId、instId、dataDate。
var p = (typeof p !== 'undefined' && p) || {};
var cfg = {ssId: '$ssId', flowId: '$flowId', stepId: '$stepId', e: '$e', dataKey: '$!dataKey', templateId: p.templateId,
	instId: '#if($record.DIS_BANK_ID)$record.DIS_BANK_ID#{else}$!record.INIT_BANK_ID#end' || p.instId,
	dataDate: '#if($record.DIS_DATA_DATE)$record.DIS_DATA_DATE#{else}$!record.INIT_DATA_DATE#end' || p.dataDate,
	bKeys: [#foreach($k in $bKeys)'$k.columnId'#if($foreach.hasNext), #end#end]};
var hideItems = [#foreach($h in $hideItems)'$h'#if($foreach.hasNext), #end#end];
$!exValid
var groups = [];
#foreach($g in $columnJsMap.entrySet())
var items = [#foreach($js in $g.value)$js#if($foreach.hasNext), #end#end];
groups.push({xtype: 'fieldset', title: '$!g.key' || undefined, layout: 'column', defaults: {columnWidth: 0.5, labelWidth: 120, margin: '0 10 6 0'},
	hidden: !Ext.Array.some(items, function (i) { return !i.hidden; }), items: items});
#end
var form = Ext.create('Ext.form.Panel', {bodyPadding: 10, scrollable: true, items: groups});
$!exListener
function pkObject() {
	var values = form.getForm().getValues(), pk = {};
	Ext.each(cfg.bKeys, function (k) { pk[k] = values[k]; });
	return pk;
}
function doAction(actionId, actionName, needMemo) {
	var go = function (memo) {
		Ext.Ajax.request({url: 'singleProcessSwitch.ajax?' + Ext.Object.toQueryString({f: '*.DIS0201', ssId: cfg.ssId, flowId: cfg.flowId,
			stepId: cfg.stepId, actionId: actionId, reportId: cfg.templateId, instId: cfg.instId, dataDate: cfg.dataDate, memo: memo}),
			jsonData: [pkObject()], success: function (r) {
				Ext.Msg.alert(actionName, r.responseText.charAt(0) === '{' ? Ext.decode(r.responseText).message : r.responseText);
				p.store && p.store.reload();
			}});
	};
	if (!cfg.dataKey) { return Ext.Msg.alert('提示', '请先保存'); }
	if (needMemo === 'Y') {
		Ext.Msg.prompt(actionName, '请填写意见', function (b, memo) { b === 'ok' && go(memo); }, null, true);
	} else {
		Ext.Msg.confirm(actionName, actionId === 'submit' ? '$alertConfig' : '确定' + actionName + '吗？', function (b) { b === 'yes' && go(''); });
	}
}
var buttons = [{text: '保存', itemId: 'save', hidden: cfg.e === 'L', handler: function () {
	if (!form.isValid()) { return Ext.Msg.alert('提示', '请检查填写的内容'); }
	form.submit({url: 'saveDisData.ajax?' + Ext.Object.toQueryString({f: '*.DIS0201', ssId: cfg.ssId, templateId: cfg.templateId,
		instId: cfg.instId, dataDate: cfg.dataDate, flowId: cfg.flowId, stepId: cfg.stepId, e: cfg.e}), waitMsg: '保存中…',
		success: function (f, a) {
			cfg.e = a.result.e || cfg.e;
			cfg.dataKey = a.result.dataKey || cfg.dataKey;
			Ext.Msg.alert('保存', a.result.msg + (a.result.DIS_VERIFY_STATUS ? '（校验：' + a.result.DIS_VERIFY_STATUS + '）' : ''));
			p.store && p.store.reload();
		},
		failure: function (f, a) { Ext.Msg.alert('保存失败', a.result ? a.result.msg : '保存失败'); }});
}}
#foreach($a in $actionList)
	, {text: '$a.actionName', itemId: '$a.actionId', handler: function () { doAction('$a.actionId', '$a.actionName', '$!a.needMemo'); }}
#end
	, {text: '关闭', handler: function () { win.close(); }}];
var win = Ext.create('Ext.window.Window', {title: {A: '新增', E: '修改', L: '查看'}[cfg.e] || '数据', width: 900, height: 560, layout: 'fit',
	modal: true, maximizable: true, items: form, buttons: buttons});
Ext.each(hideItems, function (id) { var c = win.down('#' + id); c && c.hide(); });
win.show();
Ext.Object.each($columnDesc, function (k, v) {
	var f = form.getForm().findField(k);
	if (f && f.labelEl) { f.labelEl.dom.title = v; }
});
