<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>codeToDescription: showRulesFired</title></head>
<body>
<h1>codeToDescription: showRulesFired</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
