## 子列表字段：值为子表记录的 SUBLIST_KEY，按钮打开子表（模板 itemTypeArguments）中这些记录的窗口
#set($xtype = "textfield")#set($extra = ", triggers: {open: {cls: 'x-form-search-trigger', handler: function (f) {
	var store = Ext.create('Ext.data.Store', {fields: [], proxy: {type: 'ajax', url: 'singleSelectSoloColumnData.ajax',
		extraParams: {f: '*.DIS0401', templateId: '$!itemTypeArguments', ssId: '$!subSsId', 'f.t.SUBLIST_KEY:eq': f.getValue() || '-'},
		reader: {type: 'json', rootProperty: 'commonColumnList', totalProperty: 'commonColumnListC'}}});
	var grid = Ext.create('Ext.grid.Panel', {store: store, columns: [], bbar: {xtype: 'pagingtoolbar', store: store}});
	store.on('load', function (s, recs) { if (recs && recs.length && !grid.getColumns().length) {
		var row = s.getProxy().getReader().rawData.commonColumnList[0];
		grid.reconfigure(null, Ext.Object.getKeys(row).map(function (k) { return {text: k, dataIndex: k, renderer: Ext.htmlEncode}; }));
	} });
	Ext.create('Ext.window.Window', {title: f.getFieldLabel(), width: 800, height: 400, layout: 'fit', modal: true, items: grid}).show();
	store.load();
}}}")#parse("vm/dis/template/editor/textfield.js")
