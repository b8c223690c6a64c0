<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmPreferenceOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmPreferenceOverview</title></head>
<body>
<h1>fcmPreferenceOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
