<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: analystMainException</title></head>
<body>
<h1>main: analystMainException</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
