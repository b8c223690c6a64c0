<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: analystMarkingStatus</title></head>
<body>
<h1>alert: analystMarkingStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
