<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleOverviewContent</title></head>
<body>
<h1>consoleOverviewContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
