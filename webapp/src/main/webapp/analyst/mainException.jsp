<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystMainException of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystMainException</title></head>
<body>
<h1>fcmAnalystMainException</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
