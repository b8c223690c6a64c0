<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleControlDetailContent</title></head>
<body>
<h1>consoleControlDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
