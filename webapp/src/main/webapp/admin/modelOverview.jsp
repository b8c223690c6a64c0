<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmModelOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmModelOverview</title></head>
<body>
<h1>fcmModelOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
