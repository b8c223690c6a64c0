<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>queue: queuePriorityList</title></head>
<body>
<h1>queue: queuePriorityList</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
