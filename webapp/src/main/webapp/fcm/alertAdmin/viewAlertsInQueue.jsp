<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>alertAdmin: viewAlertsInQueue</title></head>
<body>
<h1>alertAdmin: viewAlertsInQueue</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
