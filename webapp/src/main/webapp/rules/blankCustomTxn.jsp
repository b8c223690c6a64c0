<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>blankCustomTxn</title></head>
<body>
<h1>blankCustomTxn</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
