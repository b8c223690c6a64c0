<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewAccountType</title></head>
<body>
<h1>preference: viewAccountType</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
