<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmUserDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmUserDefinition</title></head>
<body>
<h1>fcmUserDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
