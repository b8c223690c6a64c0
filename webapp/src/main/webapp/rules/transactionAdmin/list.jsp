<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Transaction types</title></head>
<body>
<h1>Custom transaction types</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="txRows" value="${customTransactions}"/><%@ include file="/rules/transactionAdmin/txRows.jspf" %>
<form method="post" action="transactionAdmin.do"><input type="hidden" name="method" value="createTransactionType"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New transaction type"/></form>
<p><a href="transactionAdmin.do?method=getPredefinedTransactions">Predefined transaction types</a> <a href="transactionAdmin.do?method=listAllTransactions">All</a></p>
</body>
</html>
