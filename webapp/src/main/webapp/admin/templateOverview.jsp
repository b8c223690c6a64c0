<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTemplateOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmTemplateOverview</title></head>
<body>
<h1>fcmTemplateOverview</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
