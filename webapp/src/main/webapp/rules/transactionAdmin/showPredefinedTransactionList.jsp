<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Predefined transaction types</title></head>
<body>
<h1>Predefined transaction types</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="transactionAdmin.do?method=getPredefinedTransactions">Predefined transaction types</a></p>
</body>
</html>
