## 单条记录的查看窗口（只读）：见 singleUpdateTemplate.js
#set($view = true)#parse("vm/dis/ext/singleUpdateTemplate.js")
