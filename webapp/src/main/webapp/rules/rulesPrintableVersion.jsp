<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>rulesPrintableVersion</title></head>
<body>
<h1>rulesPrintableVersion</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
