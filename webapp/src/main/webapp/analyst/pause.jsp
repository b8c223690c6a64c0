<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAlertPause of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAlertPause</title></head>
<body>
<h1>fcmAlertPause</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
