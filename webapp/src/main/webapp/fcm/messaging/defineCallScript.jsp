<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: defineCallScript</title></head>
<body>
<h1>messaging: defineCallScript</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
