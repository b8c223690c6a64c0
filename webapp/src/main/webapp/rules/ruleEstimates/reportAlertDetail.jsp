<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The alerts of an estimate (viewAlertDetailReport), with the log of a redistribution and the filter choices. --%>
<html>
<head><title>Estimate alerts</title></head>
<body>
<h1>Alerts of estimate <c:out value="${estimate.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><c:out value="${totalRows}"/> rows. <c:if test="${not empty errorCount}">Errors <c:out value="${errorCount}"/>, warnings <c:out value="${warningCount}"/>.</c:if></p>
<c:if test="${not empty redistLog}"><pre id="redistLog"><c:out value="${redistLog}"/></pre></c:if>
<p>Alert types: <c:forEach var="o" items="${filterChoices_ALERT_TYPE}"><c:out value="${o.label}"/> </c:forEach></p>
<p><a href="ruleEstimates.do?method=viewEstimateReport&amp;estimateId=${estimate.id}">Estimate</a></p>
</body>
</html>
