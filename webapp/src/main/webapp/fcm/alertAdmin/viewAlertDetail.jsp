<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alertAdmin: viewAlertDetail</title></head>
<body>
<h1>alertAdmin: viewAlertDetail</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
