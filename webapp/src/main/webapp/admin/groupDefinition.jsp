<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmGroupDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmGroupDefinition</title></head>
<body>
<h1>fcmGroupDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
