<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>transactionsOverviewContent</title></head>
<body>
<h1>transactionsOverviewContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
