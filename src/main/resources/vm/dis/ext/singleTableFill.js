## 单表填报页：与审核页同一表格（singleTableAudit.js），另按模型开关新增、删除、校验、导入按钮
#set($fill = true)#parse("vm/dis/ext/singleTableAudit.js")
