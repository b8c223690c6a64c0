<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>main: showStrategyList</title></head>
<body>
<h1>main: showStrategyList</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
