## 表单子表：子表模板（itemTypeArguments）的字段，名为“子表模板.列”，随主表单保存
{xtype: 'fieldset', title: '$!fieldLabel', columnWidth: 1#if($hidden), hidden: $hidden#end, layout: 'column',
	defaults: {xtype: 'textfield', columnWidth: 0.5, margin: '0 10 5 0'#if($readOnly), readOnly: $readOnly#end},
	items: [#foreach($f in $subFields){name: '$f.name', fieldLabel: '$f.fieldLabel', value: $f.valueJson}#if($foreach.hasNext), #end#end]}
