<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>userAdmin: defineUser</title></head>
<body>
<h1>userAdmin: defineUser</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
