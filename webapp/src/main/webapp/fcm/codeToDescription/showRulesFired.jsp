<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The rules fired on a transaction for an alert type (codeToDescription.do getRulesFired), each with the alert it raised. --%>
<html>
<head><title>Rules fired</title></head>
<body>
<h1>Rules fired on transaction <c:out value="${param.tranID}"/></h1>
<c:if test="${not empty errMsg}"><p class="error"><c:out value="${errMsg}"/></p></c:if>
<table border="1">
  <tr><th>Rule</th><th>Version</th><th>Name</th><th>Alert reason</th><th>Alert</th></tr>
  <c:forEach var="r" items="${rulesFired}">
    <tr><td>${r.baseRuleID}</td><td>${r.ruleVersion}</td><td><c:out value="${r.ruleName}"/></td><td><c:out value="${r.alertReason}"/></td>
      <td><a href="codeToDescription.do?method=getTxnFraudAlerts&amp;alertIDs=${r.alertID}">${r.alertID}</a></td></tr>
  </c:forEach>
</table>
</body>
</html>
