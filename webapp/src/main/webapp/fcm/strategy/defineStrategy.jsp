<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>strategy: defineStrategy</title></head>
<body>
<h1>strategy: defineStrategy</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
