#set($xtype = "datefield")#set($extra = ", format: 'Y-m-d', submitFormat: 'Y-m-d'")#parse("vm/dis/template/editor/textfield.js")
