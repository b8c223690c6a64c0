<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewCallResults</title></head>
<body>
<h1>preference: viewCallResults</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
