<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>codeToDescription: q_success</title></head>
<body>
<h1>codeToDescription: q_success</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
