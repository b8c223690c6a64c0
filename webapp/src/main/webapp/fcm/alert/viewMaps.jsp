<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alert: viewMaps</title></head>
<body>
<h1>alert: viewMaps</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
