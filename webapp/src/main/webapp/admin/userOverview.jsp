<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmUserOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmUserOverview</title></head>
<body>
<h1>fcmUserOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
