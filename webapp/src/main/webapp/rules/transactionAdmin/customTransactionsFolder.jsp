<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Transaction types</title></head>
<body>
<h1>Transaction types</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><c:out value="${transactionActions}"/> <a href="transactionAdmin.do?method=listTransactions">Custom transaction types</a></p>
</body>
</html>
