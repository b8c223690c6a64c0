<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The rules of a folder (listRules), a rule's versions (getRuleVersions) or search results (searchRules),
     with the forms of the folder's actions: each reads the rule ids as idList and their lock versions as lockVersionList, comma-separated, and
     their state as workflow (the folder's; chosen on search results and versions, which are no state). --%>
<html>
<head><title>Rules: <c:out value="${workflow}"/></title></head>
<body>
<h1>Rules: <c:out value="${workflow}"/> <c:out value="${buildID}"/> <c:out value="${name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="d" items="${errorDetails}"><p class="error"><c:out value="${d}"/></p></c:forEach>
<c:if test="${not empty searchText}"><p>Search for <c:out value="${searchType}"/> "<c:out value="${searchText}"/>" in <c:out value="${searchFolder}"/></p></c:if>
<form method="post" action="rules.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<c:choose><c:when test="${workflow eq 'searchResults' or workflow eq 'versions'}"><p>Rules in state <select name="workflow"><c:forEach var="w" items="Coding,Testing,Production,Trash"><option>${w}</option></c:forEach></select></p></c:when>
<c:otherwise><input type="hidden" name="workflow" value="<c:out value="${workflow}"/>"/></c:otherwise></c:choose>
<table border="1" id="rules"><tr><th>Rule</th><th>Name</th><th>Description</th><th>Type</th><th>Transaction</th><th>Alert type</th><th>Queue</th><th>State</th><th>Order</th><th>Checked out by</th><th>Changed</th><th>Version</th></tr>
<c:forEach var="r" items="${rules}"><tr><td><a href="rules.do?method=getRuleVersions&amp;baseRuleId=${r.baseRuleId}"><c:out value="${r.ruleId}"/></a></td><td><c:out value="${r.name}"/></td><td><c:out value="${r.shortDescription}"/></td>
<td><c:out value="${r.ruleTypeName}"/></td><td><c:out value="${r.transactionAcronym}"/></td><td><c:out value="${r.alertTypeCode}"/></td><td><c:out value="${r.queueName}"/></td>
<td><c:out value="${r.workflowState}"/> <c:out value="${r.operationalState}"/></td><td><c:out value="${r.executionOrderType}"/> <c:out value="${r.executionOrderPriority}"/></td>
<td><c:out value="${r.checkoutUser}"/></td><td><c:out value="${r.lastUpdateUser}"/> <c:out value="${r.lastUpdateTimestamp}"/></td><td><c:out value="${r.version}"/> (id <c:out value="${r.id}"/>, lock version <c:out value="${r.lockVersion}"/>)</td></tr></c:forEach>
</table>
<p>Rule ids (comma-separated) <input type="text" name="idList"/> and their lock versions <input type="text" name="lockVersionList"/></p>
<p>Move to <select name="destWorkflow"><c:forEach var="w" items="Coding,Testing,Production,Trash"><option>${w}</option></c:forEach></select> notes <input type="text" name="userNotes"/>
<button name="method" value="processStateTransition">Move</button> <button name="method" value="deleteRules">Delete</button> <button name="method" value="exportRules">Export</button> <button name="method" value="printRules">Print</button></p>
</form>
<c:if test="${not empty notes}">
<h2>History</h2>
<table border="1" id="notes"><tr><th>Time</th><th>By</th><th>Rule</th><th>Version</th><th>Event</th><th>Details</th></tr>
<c:forEach var="n" items="${notes}"><tr><td><c:out value="${n.createTimestamp}"/></td><td><c:out value="${n.createUser}"/></td><td><c:out value="${n.ruleName}"/></td><td><c:out value="${n.version}"/></td><td><c:out value="${n.systemCodeLabel}"/></td><td><c:out value="${n.details}"/></td></tr></c:forEach>
</table>
</c:if>
<c:if test="${showTxns}">
<h2>Transactions that fired rule <c:out value="${ruleName}"/> (build <c:out value="${build}"/>)</h2>
<table border="1" id="txnsFired"><tr><c:forEach var="n" items="${colNames}"><th><c:out value="${n}"/></th></c:forEach></tr>
<c:forEach var="row" items="${txnsFired}"><tr><c:forEach var="n" items="${colNames}"><td><c:out value="${row[n]}"/></td></c:forEach></tr></c:forEach></table>
</c:if>
<p><a href="rules.do?method=listRuleFolders">Rule folders</a></p>
</body>
</html>
