<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: analystMain</title></head>
<body>
<h1>main: analystMain</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
