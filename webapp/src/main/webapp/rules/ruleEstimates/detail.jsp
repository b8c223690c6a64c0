<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule estimates</title></head>
<body>
<h1>Rule estimates</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="estimates"><tr><th>Estimate</th><th>Name</th><th>Status</th><th>Transactions from - to</th><th>Transactions</th><th>Fired</th><th>Run</th><th>By</th><th>Business unit</th></tr>
<c:forEach var="est" items="${estimates}"><%@ include file="/rules/ruleEstimates/estimate.jspf" %></c:forEach></table>
<form method="post" action="ruleEstimates.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="showAll" value="<c:out value="${showAll}"/>"/>
Estimate ids (comma-separated) <input type="text" name="idList"/> <button name="method" value="cancelEstimates">Cancel</button> <button name="method" value="deleteEstimates">Delete</button></form>
<h2>New estimate</h2>
<form method="post" action="ruleEstimates.do"><input type="hidden" name="method" value="createEstimate"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<p>Name <input type="text" name="estimateName"/> rules <input type="text" name="idList"/> (each rule's id and lock version, comma-separated: id,lock version,id,lock version,
e.g. 12,0,15,3, as the rules' lists show them: <a href="rules.do?method=listRules&amp;workflow=Coding">Coding</a>, <a href="rules.do?method=listRules&amp;workflow=Estimations">Testing and Production</a>)</p>
<p>Transactions from <input type="text" name="estimationStartDate"/> to <input type="text" name="estimationEndDate"/> (MM/dd/yyyy HH:mm:ss z, e.g. 12/01/2026 00:00:00 GMT)
<label><input type="checkbox" name="excludeTestingRules" value="true"/> without testing rules</label></p>
<input type="submit" value="Run"/></form>
<p><a href="ruleEstimates.do?method=listRuleEstimates&amp;showAll=true">All users' estimates</a></p>
</body>
</html>
