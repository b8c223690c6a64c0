<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>variableDetailContent</title></head>
<body>
<h1>variableDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
