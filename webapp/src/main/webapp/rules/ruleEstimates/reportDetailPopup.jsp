<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Estimate detail</title></head>
<body>
<h1>Estimate <c:out value="${estimate.name}"/>: <c:out value="${tableLabel}"/> <c:out value="${ruleName}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="detail"><tr><th>Estimate</th><td><c:out value="${estimate.id}"/> (<c:out value="${estimate.status}"/>)</td></tr><tr><th>Table</th><td><c:out value="${tableType}"/></td></tr>
<tr><th>Rows</th><td><c:out value="${totalRows}"/></td></tr><tr><th>Main columns</th><td><c:out value="${vipColumns}"/></td></tr><tr><th>Other columns</th><td><c:out value="${uselessColumns}"/></td></tr>
<tr><th>Entity</th><td><c:out value="${highlightEntityKey}"/></td></tr></table>
<p><a href="ruleEstimates.do?method=viewEstimateReport&amp;estimateId=${estimate.id}">Estimate</a></p>
</body>
</html>
