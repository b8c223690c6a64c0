<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmQueueContents of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmQueueContents</title></head>
<body>
<h1>fcmQueueContents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
