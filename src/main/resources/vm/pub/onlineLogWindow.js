## 在线日志窗口：每 2 秒读取线程 threadId 的日志（getOnlineLog.ajax；日志由服务端写成，可带 HTML 标记），关闭时调用 onClose
function showOnlineLog(threadId, title, onClose) {
	var store = Ext.create('Ext.data.Store', {fields: ['LOG_INFO', 'LOG_TIME'],
		proxy: {type: 'ajax', url: 'getOnlineLog.ajax', extraParams: {threadId: threadId}}});
	var task = Ext.TaskManager.start({interval: 2000, run: function () { store.load(); }});
	Ext.create('Ext.window.Window', {title: title || '在线日志', width: 640, height: 400, layout: 'fit', modal: true,
		items: {xtype: 'grid', store: store, columns: [{text: '时间', dataIndex: 'LOG_TIME', width: 160},
			{text: '日志', dataIndex: 'LOG_INFO', flex: 1}]},
		listeners: {close: function () { Ext.TaskManager.stop(task); onClose && onClose(); }}}).show();
}
