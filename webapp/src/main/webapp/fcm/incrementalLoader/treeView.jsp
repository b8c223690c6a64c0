<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>incrementalLoader: treeView</title></head>
<body>
<h1>incrementalLoader: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
