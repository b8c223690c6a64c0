<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>transactionsDetailContent</title></head>
<body>
<h1>transactionsDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
