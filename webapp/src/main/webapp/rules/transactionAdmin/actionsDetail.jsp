<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The rule actions offered for a transaction type: saveTransactionActions reads the ticked action ids; those rules use (disabledActions) stay. --%>
<html>
<head><title>Actions</title></head>
<body>
<h1>Actions of <c:out value="${transactionName}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="transactionAdmin.do"><input type="hidden" name="method" value="saveTransactionActions"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="transactionId" value="${transactionId}"/><input type="hidden" name="transactionName" value="<c:out value="${transactionName}"/>"/>
<table border="1" id="actions"><tr><th>Offered</th><th>Action</th><th>Category</th><th>Rule type</th></tr>
<c:forEach var="a" items="${actionList}"><c:set var="used" value="false"/><c:forEach var="u" items="${transactionActionList}"><c:if test="${u eq a.ACTION_ID.toString() or u eq a.ACTION_NAME}"><c:set var="used" value="true"/></c:if></c:forEach>
<c:set var="locked" value="false"/><c:forEach var="d" items="${disabledActions}"><c:if test="${d eq a.ACTION_ID}"><c:set var="locked" value="true"/></c:if></c:forEach>
<tr><td><input type="checkbox" name="id" value="${a.ACTION_ID}" ${used ? 'checked' : ''} ${locked ? 'disabled' : ''}/><c:if test="${locked}"><input type="hidden" name="id" value="${a.ACTION_ID}"/></c:if></td><td><c:out value="${a.ACTION_NAME}"/></td><td><c:out value="${a.CATEGORY}"/></td><td><c:out value="${a.RULE_TYPE_NAME}"/></td></tr></c:forEach>
</table>
<input type="submit" value="Save"/></form>
</body>
</html>
