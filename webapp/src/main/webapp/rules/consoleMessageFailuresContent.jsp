<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleMessageFailuresContent</title></head>
<body>
<h1>consoleMessageFailuresContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
