<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTeamDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmTeamDefinition</title></head>
<body>
<h1>fcmTeamDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
