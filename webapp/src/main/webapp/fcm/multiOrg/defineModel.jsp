<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>multiOrg: defineModel</title></head>
<body>
<h1>multiOrg: defineModel</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
