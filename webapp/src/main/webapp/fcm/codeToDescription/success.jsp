<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>codeToDescription: success</title></head>
<body>
<h1>codeToDescription: success</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
