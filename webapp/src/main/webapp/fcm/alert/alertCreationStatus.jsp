<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: alertCreationStatus</title></head>
<body>
<h1>alert: alertCreationStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
