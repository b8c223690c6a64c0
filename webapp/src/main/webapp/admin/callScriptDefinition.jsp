<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmCallScriptDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmCallScriptDefinition</title></head>
<body>
<h1>fcmCallScriptDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
