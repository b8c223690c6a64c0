<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>notification: pollNotifications</title></head>
<body>
<h1>notification: pollNotifications</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
