<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>transactionDetailContent</title></head>
<body>
<h1>transactionDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
