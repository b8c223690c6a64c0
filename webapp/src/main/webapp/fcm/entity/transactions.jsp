<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>entity: transactions</title></head>
<body>
<h1>entity: transactions</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
