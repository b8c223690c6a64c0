<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Predefined transaction types of the business unit: saveStockTransactionsBusinessUnit reads the ticked ids. --%>
<html>
<head><title>Predefined transaction types</title></head>
<body>
<h1>Predefined transaction types</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="transactionAdmin.do"><input type="hidden" name="method" value="saveStockTransactionsBusinessUnit"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<table border="1" id="stockTransactions"><tr><th>Used</th><th>Acronym</th><th>Name</th><th>Description</th></tr>
<c:forEach var="t" items="${stockTransactionList}"><c:set var="used" value="false"/><c:forEach var="u" items="${transactionList}"><c:if test="${u.id eq t.id}"><c:set var="used" value="true"/></c:if></c:forEach>
<c:set var="locked" value="false"/><c:forEach var="d" items="${disabledTxnTypes}"><c:if test="${d.toString() eq t.id.toString() or d.toString() eq t.acronym}"><c:set var="locked" value="true"/></c:if></c:forEach>
<tr><td><input type="checkbox" name="id" value="${t.id}" ${used ? 'checked' : ''} ${locked ? 'disabled' : ''}/><c:if test="${locked}"><input type="hidden" name="id" value="${t.id}"/></c:if></td><td><c:out value="${t.acronym}"/></td><td><c:out value="${t.name}"/></td><td><c:out value="${t.desc}"/></td></tr></c:forEach>
</table>
<input type="submit" value="Save"/></form>
</body>
</html>
