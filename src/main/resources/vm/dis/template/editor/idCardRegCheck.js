## 身份证号校验：表单项可用 vtype: 'idCard'
Ext.apply(Ext.form.field.VTypes, {
	idCard: function (v) { return /^\d{15}$|^\d{17}[\dXx]$/.test(v); },
	idCardText: '身份证号格式不正确'
});
