<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>monitoring: viewMessageFailuresDetails</title></head>
<body>
<h1>monitoring: viewMessageFailuresDetails</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
