<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewTransactionDataMasking</title></head>
<body>
<h1>preference: viewTransactionDataMasking</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
