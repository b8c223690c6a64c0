<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmMap of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmMap</title></head>
<body>
<h1>fcmMap</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
