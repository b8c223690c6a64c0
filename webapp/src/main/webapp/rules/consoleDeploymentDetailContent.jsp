<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consoleDeploymentDetailContent</title></head>
<body>
<h1>consoleDeploymentDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
