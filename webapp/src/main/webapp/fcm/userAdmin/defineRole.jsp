<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>userAdmin: defineRole</title></head>
<body>
<h1>userAdmin: defineRole</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
