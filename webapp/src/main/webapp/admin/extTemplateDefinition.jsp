<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmExtTemplateDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmExtTemplateDefinition</title></head>
<body>
<h1>fcmExtTemplateDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
