<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAlertCreationStatus of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAlertCreationStatus</title></head>
<body>
<h1>fcmAlertCreationStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
