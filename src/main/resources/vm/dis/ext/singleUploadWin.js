## 单表页的导入窗口：与任务数据的导入窗口相同
#parse("vm/dis/uploadWin.js")
