#set($xtype = "numberfield")#set($extra = ", hideTrigger: true")#parse("vm/dis/template/editor/textfield.js")
