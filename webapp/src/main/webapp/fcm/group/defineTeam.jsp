<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>group: defineTeam</title></head>
<body>
<h1>group: defineTeam</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
