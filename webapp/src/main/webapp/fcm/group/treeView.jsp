<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>group: treeView</title></head>
<body>
<h1>group: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
