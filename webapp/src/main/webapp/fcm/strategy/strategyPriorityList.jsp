<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>strategy: strategyPriorityList</title></head>
<body>
<h1>strategy: strategyPriorityList</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
