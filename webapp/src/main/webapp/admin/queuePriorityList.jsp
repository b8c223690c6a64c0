<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmQueuePriorities of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmQueuePriorities</title></head>
<body>
<h1>fcmQueuePriorities</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
