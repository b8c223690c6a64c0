<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Transaction types</title></head>
<body>
<h1>Transaction types</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Predefined</h2><c:set var="txRows" value="${predefinedTransactions}"/><%@ include file="/rules/transactionAdmin/txRows.jspf" %>
<h2>Custom</h2><c:set var="txRows" value="${customTransactions}"/><%@ include file="/rules/transactionAdmin/txRows.jspf" %>
</body>
</html>
