<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmCodeDescription of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmCodeDescription</title></head>
<body>
<h1>fcmCodeDescription</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
