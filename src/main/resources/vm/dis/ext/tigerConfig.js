## 单表模板配置页：体系 ssId 的模板（getSingleTemplateList.ajax），设置模板的流程与拉链选项（saveFlowToTemplate.ajax），
## 生成并注册其菜单（getFlowByFlowId.ajax、generalMenuInfo.ajax）
var ssId = '$ssId';
var flows = [#foreach($fl in $flows)['$fl.flowId', '$!fl.flowName']#if($foreach.hasNext), #end#end];
var flowNames = {}, freqNames = {#foreach($e in $freqsMap.entrySet())'$e.key': '$e.value'#if($foreach.hasNext), #end#end};
Ext.each(flows, function (f) { flowNames[f[0]] = f[1]; });
var store = Ext.create('Ext.data.Store', {fields: [], pageSize: 20, autoLoad: true,
	proxy: {type: 'ajax', url: 'getSingleTemplateList.ajax', extraParams: {f: '*.DIS0401', ssId: ssId},
		reader: {type: 'json', rootProperty: 'tempList', totalProperty: 'templateCount'}}});
function mapRenderer(map) { return function (v) { return Ext.htmlEncode(map[v] || v || ''); }; }
function selected() {
	var row = grid.getSelection()[0];
	row || Ext.Msg.alert('提示', '请选择一个模板');
	return row;
}
function flowWin() {
	var row = selected();
	if (!row) { return; }
	var win = Ext.create('Ext.window.Window', {title: '流程设置 - ' + row.get('templateName'), width: 480, modal: true,
		items: {xtype: 'form', bodyPadding: 10, defaults: {anchor: '100%', labelWidth: 110, xtype: 'textfield'}, items: [
			{name: 'templateId', fieldLabel: '模板', readOnly: true},
			{xtype: 'combo', name: 'singleFlowId', fieldLabel: '流程', store: flows, editable: false, allowBlank: false},
			{xtype: 'combo', name: 'zipperFlag', fieldLabel: '拉链表', store: [['Y', '是'], ['N', '否']], editable: false},
			{name: 'zipperTableName', fieldLabel: '拉链表名'},
			{name: 'deleteButtonFilter', fieldLabel: '删除按钮条件'},
			{name: 'updateButtonFilter', fieldLabel: '修改按钮条件'}]},
		buttons: [{text: '保存', handler: function () {
			var form = win.down('form').getForm();
			form.isValid() && form.submit({url: 'saveFlowToTemplate.ajax?f=*.DIS0401', success: function (f, a) {
				win.close(); Ext.toast(a.result.msg); store.reload();
			}, failure: function (f, a) { Ext.Msg.alert('提示', a.result ? a.result.msg : '保存失败'); }});
		}}]});
	win.down('form').getForm().setValues(row.getData());
	win.show();
}
function menuWin() {
	var row = selected();
	if (!row) { return; }
	if (!row.get('singleFlowId')) { return Ext.Msg.alert('提示', '请先为模板设置流程'); }
	Ext.Ajax.request({url: 'getFlowByFlowId.ajax', params: {f: '*.DIS0401', singleFlowId: row.get('singleFlowId'), ssId: ssId,
		templateName: row.get('templateName'), templateId: row.get('templateId')}, success: function (r) {
		var win = Ext.create('Ext.window.Window', {title: '菜单注册 - ' + row.get('templateName'), width: 800, height: 360, layout: 'fit', modal: true,
			items: {xtype: 'textarea', value: r.responseText.split(');').join(');\n')},
			buttons: [{text: '注册菜单', handler: function () {
				Ext.Ajax.request({url: 'generalMenuInfo.ajax?f=*.DIS0401', params: {value: win.down('textarea').getValue().split('\n').join('')},
					success: function (r2) { Ext.Msg.alert('菜单注册', r2.responseText === 'success' ? '注册成功' : '注册失败'); win.close(); }});
			}}]}).show();
	}});
}
var name = Ext.create('Ext.form.field.Text', {emptyText: '模板名称', width: 180});
var freq = Ext.create('Ext.form.field.ComboBox', {emptyText: '频度', width: 120, editable: false,
	store: [['', '全部']#foreach($fq in $freqs), ['$fq.key', '$fq.value']#end]});
var grid = Ext.create('Ext.grid.Panel', {title: '单表模板配置', store: store, tbar: [name, freq, {text: '查询', handler: function () {
		store.getProxy().setExtraParam('f.t.TEMPLATE_NAME:like', name.getValue());
		store.getProxy().setExtraParam('f.t.FREQENCE:eq', freq.getValue());
		store.loadPage(1);
	}}, '-', {text: '流程设置', handler: flowWin}, {text: '生成菜单', handler: menuWin}],
	columns: [{text: '模板编号', dataIndex: 'templateId', width: 160}, {text: '模板名称', dataIndex: 'templateName', flex: 1, renderer: Ext.htmlEncode},
		{text: '表名', dataIndex: 'tableName', width: 160}, {text: '频度', dataIndex: 'freqence', width: 80, renderer: mapRenderer(freqNames)},
		{text: '流程', dataIndex: 'singleFlowId', width: 160, renderer: mapRenderer(flowNames)}],
	bbar: {xtype: 'pagingtoolbar', store: store, displayInfo: true}});
Ext.create('Ext.container.Viewport', {layout: 'fit', items: grid});
