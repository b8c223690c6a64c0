<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>entity: transactionActivity</title></head>
<body>
<h1>entity: transactionActivity</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
