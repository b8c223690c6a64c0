<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystListUpdateStatus of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystListUpdateStatus</title></head>
<body>
<h1>fcmAnalystListUpdateStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
