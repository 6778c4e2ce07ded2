## 填写意见窗口：确定后以意见调用 callback
function showMemoWin(title, callback) {
	var win = Ext.create('Ext.window.Window', {title: title || '填写意见', width: 420, modal: true, layout: 'fit',
		items: {xtype: 'textarea', height: 120, allowBlank: false},
		buttons: [{text: '确定', handler: function () {
			var memo = win.down('textarea').getValue();
			if (!memo) { return Ext.Msg.alert('提示', '请填写意见'); }
			win.close();
			callback(memo);
		}}, {text: '取消', handler: function () { win.close(); }}]}).show();
}
