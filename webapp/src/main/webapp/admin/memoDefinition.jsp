<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmMemoDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmMemoDefinition</title></head>
<body>
<h1>fcmMemoDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
