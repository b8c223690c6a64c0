<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewGridTemplate</title></head>
<body>
<h1>preference: viewGridTemplate</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
