<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: showBlankPage</title></head>
<body>
<h1>main: showBlankPage</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
