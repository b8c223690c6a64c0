<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleMonitorDetailContent</title></head>
<body>
<h1>consoleMonitorDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
