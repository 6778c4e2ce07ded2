## 单表填报页（无扩展按钮）
#parse("vm/dis/ext/singleTableFill.js")
