<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmQueueCodeDescription of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmQueueCodeDescription</title></head>
<body>
<h1>fcmQueueCodeDescription</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
