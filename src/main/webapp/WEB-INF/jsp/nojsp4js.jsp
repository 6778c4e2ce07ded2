<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<%-- 页面：加载 Ext JS（/ext/，见 pom.xml 的 jetty 配置）后运行模型中的 jsContent --%>
<html><head><meta charset="UTF-8"><title>jes</title>
<link rel="stylesheet" href="/ext/classic/theme-classic/resources/theme-classic-all.css">
<script src="/ext/ext-all.js"></script>
<script src="/ext/classic/locale/locale-zh_CN.js"></script>
</head><body><script>
Ext.onReady(function () {
${jsContent}
});
</script></body></html>
