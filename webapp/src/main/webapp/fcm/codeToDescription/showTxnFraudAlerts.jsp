<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The alerts a transaction is in (codeToDescription.do getTxnFraudAlerts&alertIDs=<id>,<id>). --%>
<html>
<head><title>Fraud alerts</title></head>
<body>
<h1>Alerts of the transaction</h1>
<c:if test="${not empty errMsg}"><p class="error"><c:out value="${errMsg}"/></p></c:if>
<table border="1">
  <tr><th>Alert</th><th>Type</th><th>Entity</th><th>Status</th><th>Queue</th><th>Call result</th><th>Created</th><th>Last update by</th></tr>
  <c:forEach var="a" items="${alerts}">
    <tr><td>${a.alertID}</td><td><c:out value="${a.alertType}"/></td><td><c:out value="${a.entityID}"/></td><td><c:out value="${a.alertStatus}"/></td>
      <td><c:out value="${a.queueName}"/></td><td><c:out value="${a.callResult}"/></td><td><c:out value="${a.creationTime}"/></td><td><c:out value="${a.lastUpdateUser}"/></td></tr>
  </c:forEach>
</table>
</body>
</html>
