<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewProperties</title></head>
<body>
<h1>preference: viewProperties</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
