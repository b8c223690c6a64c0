<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>modelAdmin: treeView</title></head>
<body>
<h1>modelAdmin: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
