<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>variablesDetailContent</title></head>
<body>
<h1>variablesDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
