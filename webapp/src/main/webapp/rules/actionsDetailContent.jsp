<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>actionsDetailContent</title></head>
<body>
<h1>actionsDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
