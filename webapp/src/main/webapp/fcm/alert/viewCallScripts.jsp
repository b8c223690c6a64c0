<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: viewCallScripts</title></head>
<body>
<h1>alert: viewCallScripts</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
