<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: pause</title></head>
<body>
<h1>alert: pause</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
