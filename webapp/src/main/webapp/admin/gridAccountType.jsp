<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewAccountType of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewAccountType</title></head>
<body>
<h1>fcmViewAccountType</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
