<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>multiOrg: treeView</title></head>
<body>
<h1>multiOrg: treeView</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
