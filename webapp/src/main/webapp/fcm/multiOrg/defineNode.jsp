<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>multiOrg: defineNode</title></head>
<body>
<h1>multiOrg: defineNode</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
