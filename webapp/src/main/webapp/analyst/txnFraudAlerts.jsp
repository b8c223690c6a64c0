<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTxnFraudAlerts of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmTxnFraudAlerts</title></head>
<body>
<h1>fcmTxnFraudAlerts</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
