<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>modelAdmin: defineModel</title></head>
<body>
<h1>modelAdmin: defineModel</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
