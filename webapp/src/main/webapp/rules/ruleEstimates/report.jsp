<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Estimate</title></head>
<body>
<h1>Estimate <c:out value="${estimate.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="estimate"><tr><th>Estimate</th><th>Name</th><th>Status</th><th>Transactions from - to</th><th>Transactions</th><th>Fired</th><th>Run</th><th>By</th><th>Business unit</th></tr>
<c:set var="est" value="${estimate}"/><%@ include file="/rules/ruleEstimates/estimate.jspf" %></table>
<h2>Rules (<c:out value="${selectedRulesSize}"/>)</h2>
<table border="1" id="selectedRules"><tr><th>Rule</th><th>Name</th><th>Description</th><th>Alert type</th><th>Version</th><th>Folder</th></tr>
<c:forEach var="r" items="${selectedRules}"><tr><td><c:out value="${r.baseRuleId}"/></td><td><c:out value="${r.name}"/></td><td><c:out value="${r.description}"/></td><td><c:out value="${r.alertTypeCode}"/></td><td><c:out value="${r.version}"/></td><td><c:out value="${r.workflowState}"/></td></tr></c:forEach></table>
<h2>Alerts by queue (<c:out value="${alertRowsSize}"/>)</h2>
<table border="1" id="alertRows"><tr><c:forEach var="n" items="${alertRowsNames}"><th><c:out value="${n}"/></th></c:forEach></tr>
<c:forEach var="row" items="${alertRows}"><tr><c:forEach var="n" items="${alertRowsNames}"><td><c:out value="${row[n]}"/></td></c:forEach></tr></c:forEach></table>
<p><a href="ruleEstimates.do?method=viewLog&amp;estimateId=${estimate.id}&amp;logNum=1">Log</a> <a href="ruleEstimates.do?method=viewCode&amp;estimateId=${estimate.id}">Code</a> <a href="ruleEstimates.do?method=listRuleEstimates">Rule estimates</a></p>
</body>
</html>
