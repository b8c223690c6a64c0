<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Transaction type</title></head>
<body>
<h1>Transaction type</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="transactionAdmin.do?method=modifyTransactionType&amp;id=<c:out value="${param.id}"/>">The transaction type</a> <a href="transactionAdmin.do?method=listTransactions">Custom transaction types</a></p>
</body>
</html>
