<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmQueueDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmQueueDefinition</title></head>
<body>
<h1>fcmQueueDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
