<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>codeToDescription: showTxnFraudAlerts</title></head>
<body>
<h1>codeToDescription: showTxnFraudAlerts</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
