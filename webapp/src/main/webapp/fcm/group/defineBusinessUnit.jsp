<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>group: defineBusinessUnit</title></head>
<body>
<h1>group: defineBusinessUnit</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
