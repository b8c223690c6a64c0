<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>queue: defineQueue</title></head>
<body>
<h1>queue: defineQueue</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
