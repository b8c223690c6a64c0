<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>reporting: treeView</title></head>
<body>
<h1>reporting: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
