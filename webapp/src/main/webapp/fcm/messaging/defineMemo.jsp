<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: defineMemo</title></head>
<body>
<h1>messaging: defineMemo</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
