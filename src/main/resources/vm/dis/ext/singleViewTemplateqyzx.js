## 单条记录的查看窗口（只读，无流程动作）：见 singleUpdateTemplate.js
#set($view = true)#set($hideSubmit = true)#parse("vm/dis/ext/singleUpdateTemplate.js")
