<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: managerMain</title></head>
<body>
<h1>main: managerMain</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
