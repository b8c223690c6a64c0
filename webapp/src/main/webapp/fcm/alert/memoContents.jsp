<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: memoContents</title></head>
<body>
<h1>alert: memoContents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
