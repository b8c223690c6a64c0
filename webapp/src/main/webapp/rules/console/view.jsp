<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Console</title></head>
<body>
<h1>Console</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="console.do?method=showOverview">Overview</a> <a href="console.do?method=pingServers">Servers</a></p>
</body>
</html>
