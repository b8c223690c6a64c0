<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rules</title></head>
<body>
<h1><c:out value="${ruleCount}"/> rules</h1>
<c:forEach var="r" items="${rules}">
<h2><c:out value="${r.baseRuleId}"/> <c:out value="${r.name}"/> (version <c:out value="${r.version}"/>)</h2>
<table border="1" class="rule"><tr><th>Description</th><td><c:out value="${r.description}"/></td></tr><tr><th>Folder</th><td><c:out value="${r.workflowState}"/></td></tr>
<tr><th>Transaction</th><td><c:out value="${r.transactionTypeLabel}"/></td></tr><tr><th>Alert type</th><td><c:out value="${r.alertTypeCode}"/></td></tr>
<tr><th>Queue</th><td><c:out value="${r.queueId}"/></td></tr><tr><th>Order</th><td><c:out value="${r.executionOrderType}"/> <c:out value="${r.executionOrderPriority}"/></td></tr>
<tr><th>Alert reason</th><td><c:out value="${r.alertReason}"/></td></tr></table>
<pre class="code"><c:out value="${r.code}"/></pre>
</c:forEach>
</body>
</html>
