<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleEstimates: reportAlertDetail</title></head>
<body>
<h1>ruleEstimates: reportAlertDetail</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
