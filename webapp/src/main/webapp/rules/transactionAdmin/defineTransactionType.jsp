<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A transaction type: saveTransactionType reads id, desc and componentIds (the form TransactionDetailForm). --%>
<html>
<head><title>Transaction type</title></head>
<body>
<c:set var="t" value="${not empty transactionType ? transactionType : transaction}"/>
<h1>Transaction type <c:out value="${t.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="transactionType"><tr><th>Id</th><td><c:out value="${t.id}"/></td></tr><tr><th>Acronym</th><td><c:out value="${t.acronym}"/></td></tr>
<tr><th>Stock</th><td><c:out value="${t.stock}"/></td></tr><tr><th>Table</th><td><c:out value="${t.tdrTableName}"/></td></tr><tr><th>Changed</th><td><c:out value="${t.lstupdtUser}"/> <c:out value="${t.lstupdtTimestamp}"/></td></tr></table>
<form method="post" action="transactionAdmin.do"><input type="hidden" name="method" value="saveTransactionType"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${t.id}"/>
<p>Description <input type="text" name="desc" value="<c:out value="${t.desc}"/>"/> Components (ids) <input type="text" name="componentIds" value="<c:out value="${t.componentIds}"/>"/></p>
<input type="submit" value="Save"/></form>
<c:if test="${canDelete}"><form method="post" action="transactionAdmin.do"><input type="hidden" name="method" value="deleteTransactionType"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${t.id}"/><input type="hidden" name="desc" value="<c:out value="${t.desc}"/>"/><input type="submit" value="Delete"/></form></c:if>
<p><a href="transactionAdmin.do?method=listTransactions">Custom transaction types</a></p>
</body>
</html>
