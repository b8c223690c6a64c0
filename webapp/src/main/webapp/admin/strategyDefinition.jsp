<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmStrategyDefinition of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmStrategyDefinition</title></head>
<body>
<h1>fcmStrategyDefinition</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
