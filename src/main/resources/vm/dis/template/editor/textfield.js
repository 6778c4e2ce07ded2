## 字段编辑器（列表列的 editor 或表单项）：模型见 EditorFactory；其它编辑器设置 $xtype、$extra 后引入本模板
{xtype: '#if($xtype)$xtype#{else}textfield#end', name: '$columnId', fieldLabel: '$!fieldLabel'#if($valueJson), value: $valueJson#if($delimiter).split('$delimiter').filter(String)#end#end,
	allowBlank: #if($hidden)true#{else}$allowBlank#end#if($hidden), hidden: $hidden#end#if($readOnly), readOnly: $readOnly#end#if("$!maxLength" != "" && "$!maxLength" != "0" && !$xtype),
	maxLength: $maxLength, validator: function (v) { return !window.jesByteLength || jesByteLength(v) <= $maxLength || '超过最大长度 $maxLength 字节'; }#end$!extra}
