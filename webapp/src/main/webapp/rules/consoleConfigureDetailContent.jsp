<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleConfigureDetailContent</title></head>
<body>
<h1>consoleConfigureDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
