<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmModelDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmModelDefinition</title></head>
<body>
<h1>fcmModelDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
