<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmCallScript of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmCallScript</title></head>
<body>
<h1>fcmCallScript</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
