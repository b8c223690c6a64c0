<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTableOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmTableOverview</title></head>
<body>
<h1>fcmTableOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
