<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: defineLetter</title></head>
<body>
<h1>messaging: defineLetter</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
