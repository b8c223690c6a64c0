<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleEstimates: reportAlertRedist</title></head>
<body>
<h1>ruleEstimates: reportAlertRedist</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
