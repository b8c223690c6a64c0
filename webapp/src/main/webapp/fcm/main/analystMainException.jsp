<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Analyst workstation</title></head>
<body>
<h1>Analyst workstation</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
</body>
</html>
