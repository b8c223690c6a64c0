<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>entity: success</title></head>
<body>
<h1>entity: success</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
