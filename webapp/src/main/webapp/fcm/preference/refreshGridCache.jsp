<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: refreshGridCache</title></head>
<body>
<h1>preference: refreshGridCache</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
