<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmStrategyOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmStrategyOverview</title></head>
<body>
<h1>fcmStrategyOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
