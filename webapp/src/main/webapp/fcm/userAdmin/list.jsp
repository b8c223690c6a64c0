<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>userAdmin: list</title></head>
<body>
<h1>userAdmin: list</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
