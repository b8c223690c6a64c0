<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: actionStatus</title></head>
<body>
<h1>main: actionStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
