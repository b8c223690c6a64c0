<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Monitoring</title></head>
<body>
<h1>Monitoring</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul><li><a href="monitoring.do?method=viewMessageFailures&amp;msgType=ECMI">Failed ECM integration messages</a></li></ul>
</body>
</html>
