<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>variablesOverviewContent</title></head>
<body>
<h1>variablesOverviewContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
