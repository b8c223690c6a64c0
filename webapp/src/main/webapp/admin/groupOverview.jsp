<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmGroupOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmGroupOverview</title></head>
<body>
<h1>fcmGroupOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
