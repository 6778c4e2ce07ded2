## 字典下拉：store 为 [[代码, 名称]]
#set($xtype = "combo")#set($extra = ", queryMode: 'local', editable: false, forceSelection: true, store: #if($store)$store#{else}[]#end")#parse("vm/dis/template/editor/textfield.js")
