<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: success</title></head>
<body>
<h1>alert: success</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
