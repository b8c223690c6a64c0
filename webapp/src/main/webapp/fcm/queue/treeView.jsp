<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>queue: treeView</title></head>
<body>
<h1>queue: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
