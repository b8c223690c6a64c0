<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewAlertType</title></head>
<body>
<h1>preference: viewAlertType</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
