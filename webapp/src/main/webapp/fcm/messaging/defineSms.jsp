<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: defineSms</title></head>
<body>
<h1>messaging: defineSms</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
