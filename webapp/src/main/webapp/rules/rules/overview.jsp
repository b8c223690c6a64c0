<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rules</title></head>
<body>
<h1>Rules</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Folders</h2>
<ul id="folders"><c:forEach var="w" items="Coding,Testing,Production,Trash"><li><a href="rules.do?method=listRules&amp;workflow=${w}">${w}</a> (<a href="rules.do?method=listRules&amp;workflow=${w}&amp;showAll=true">all writers</a>)</li></c:forEach>
<li><a href="rules.do?method=listRules&amp;prioritizeRules=yes">Execution order</a></li></ul>
<h2>Rules in coding by writer</h2>
<table border="1" id="ruleCount"><tr><th>Writer</th><th>Rules</th></tr><c:forEach var="e" items="${ruleCount}"><tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h2>Estimates by writer</h2>
<table border="1" id="estimateCount"><tr><th>Writer</th><th>Estimates</th></tr><c:forEach var="e" items="${estimateCount}"><tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h2>Deployments</h2>
<table border="1" id="builds"><tr><th>Build</th><th>Package</th><th>Status</th><th>Organization</th><th>By</th><th>At</th></tr>
<c:forEach var="b" items="${builds}"><tr><td><a href="rules.do?method=listRules&amp;workflow=build&amp;buildID=${b.buildId}"><c:out value="${b.buildId}"/></a></td><td><c:out value="${b.packageName}"/></td><td><c:out value="${b.status}"/></td>
<td><c:out value="${b.multiOrgNodeKey}"/></td><td><c:out value="${b.createUser}"/></td><td><c:out value="${b.createTimestamp}"/></td></tr></c:forEach></table>
<h2>Search</h2>
<form method="get" action="rules.do"><input type="hidden" name="method" value="searchRules"/>
<select name="searchType"><option value="name">Name or description</option><option value="ruleCode">Code</option><option value="allContents">All contents</option></select> <input type="text" name="searchText"/>
<select name="searchFolder"><c:forEach var="w" items="Coding,Testing,Production,Trash"><option>${w}</option></c:forEach></select> <input type="submit" value="Search"/></form>
<h2>Import</h2>
<form method="post" action="ruleBuilder.do?__sfmrt=${sessionScope.CSRF_TOKEN}" enctype="multipart/form-data"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
Exported rules file <input type="file" name="importFile"/> <input type="submit" value="Import"/></form>
<p><a href="variables.do?method=listVariableFolders">User variables</a> <a href="transactionAdmin.do?method=listTransactions">Transaction types</a> <a href="ruleEstimates.do?method=listRuleEstimates">Estimates</a> <a href="console.do?method=showOverview">Console</a></p>
<p>Rule writer: <c:forEach var="u" items="${ruleWriters}"><c:out value="${u.username}"/> </c:forEach></p>
</body>
</html>
