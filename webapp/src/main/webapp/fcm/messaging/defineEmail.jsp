<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: defineEmail</title></head>
<body>
<h1>messaging: defineEmail</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
