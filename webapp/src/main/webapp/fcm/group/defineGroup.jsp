<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>group: defineGroup</title></head>
<body>
<h1>group: defineGroup</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
