<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>messaging: treeView</title></head>
<body>
<h1>messaging: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
