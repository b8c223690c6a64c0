<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: treeView</title></head>
<body>
<h1>preference: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
