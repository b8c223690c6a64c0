<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewActivityType</title></head>
<body>
<h1>preference: viewActivityType</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
