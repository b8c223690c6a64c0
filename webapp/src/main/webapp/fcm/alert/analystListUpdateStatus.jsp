<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: analystListUpdateStatus</title></head>
<body>
<h1>alert: analystListUpdateStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
