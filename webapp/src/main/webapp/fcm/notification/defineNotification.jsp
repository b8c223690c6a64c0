<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>notification: defineNotification</title></head>
<body>
<h1>notification: defineNotification</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
