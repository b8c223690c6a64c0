<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmBusinessUnitDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmBusinessUnitDefinition</title></head>
<body>
<h1>fcmBusinessUnitDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
