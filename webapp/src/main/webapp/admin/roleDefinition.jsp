<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmRoleDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmRoleDefinition</title></head>
<body>
<h1>fcmRoleDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
