<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmNotifications of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmNotifications</title></head>
<body>
<h1>fcmNotifications</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
