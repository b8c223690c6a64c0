<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>entity: analystListUpdateStatus</title></head>
<body>
<h1>entity: analystListUpdateStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
