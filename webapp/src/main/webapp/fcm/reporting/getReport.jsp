<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>reporting: getReport</title></head>
<body>
<h1>reporting: getReport</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
