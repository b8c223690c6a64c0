<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>actionsOverviewContent</title></head>
<body>
<h1>actionsOverviewContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
