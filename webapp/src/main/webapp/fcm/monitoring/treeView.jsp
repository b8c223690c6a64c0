<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>monitoring: treeView</title></head>
<body>
<h1>monitoring: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
