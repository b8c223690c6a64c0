<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>strategy: treeView</title></head>
<body>
<h1>strategy: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
