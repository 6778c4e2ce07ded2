## 导入窗口：上传 Excel 到 importSingleReport.do（模板为 p.templateId，没有 p 时为本页模板），成功后打开导入线程的在线日志，关闭日志时刷新 store
function showUploadWin(p) {
	var win = Ext.create('Ext.window.Window', {title: '导入#if($templateName) - $templateName#end', width: 460, modal: true,
		items: {xtype: 'form', bodyPadding: 10, defaults: {anchor: '100%'}, items: [
			{xtype: 'filefield', name: 'file', fieldLabel: '文件', allowBlank: false},
			{xtype: 'combo', name: 'opType', fieldLabel: '导入方式', editable: false, value: '#if($exportWay)$exportWay#{else}add#end',
				store: [['add', '新增'], ['update', '更新'], ['merge', '合并'], ['replace', '替换']]},
			{xtype: 'combo', name: 'dataCheck', fieldLabel: '导入时校验', editable: false, value: 'Y', store: [['Y', '是'], ['N', '否']]}]},
		buttons: [{text: '导入', handler: function () {
			var form = win.down('form').getForm();
			if (!form.isValid()) { return; }
			form.submit({url: 'importSingleReport.do?f=*.DIS0401', waitMsg: '上传中…', params: {ssId: '$ssId', templateId: p ? p.templateId : '$!templateId',
				flowId: '$!flowId', stepId: '$!stepId', fromStepId: '#if($fromStepId)$fromStepId#{else}$!stepId#end'},
				success: function (f, a) { win.close(); showOnlineLog(a.result.msg, '导入日志', function () { store.reload(); }); },
				failure: function (f, a) { Ext.Msg.alert('导入失败', a.result ? a.result.msg : '上传失败'); }});
		}}]}).show();
}
