<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>incrementalLoader: viewTableContents</title></head>
<body>
<h1>incrementalLoader: viewTableContents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
