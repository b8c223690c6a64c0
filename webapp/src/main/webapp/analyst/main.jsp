<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystMain of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystMain</title></head>
<body>
<h1>fcmAnalystMain</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
