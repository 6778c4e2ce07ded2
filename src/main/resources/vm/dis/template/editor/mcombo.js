## 字典多选：值以 delimiter 连接
#set($xtype = "combo")#set($extra = ", queryMode: 'local', editable: false, multiSelect: true, delimiter: '$!delimiter', store: #if($store)$store#{else}[]#end")#parse("vm/dis/template/editor/textfield.js")
