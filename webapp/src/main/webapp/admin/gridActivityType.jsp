<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewActivityType of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewActivityType</title></head>
<body>
<h1>fcmViewActivityType</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
