<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>variableUpdateContent</title></head>
<body>
<h1>variableUpdateContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
