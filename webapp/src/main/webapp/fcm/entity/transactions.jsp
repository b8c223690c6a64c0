<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The transactions of an entity on a grid template: each activity with its counts (look-back and history
     windows), the first activity with transactions listed. --%>
<html>
<head><title>Entity transactions</title></head>
<body>
<h1>Transactions of <c:out value="${displayEntity.entityID}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="tranType" value="${not empty param.tranType ? param.tranType : 'CARD'}"/>
<table border="1">
  <tr><th>Activity</th><th>Transactions</th><th>Look-back</th><th>History</th></tr>
  <c:forEach var="t" items="${entityTransactions}">
    <tr><td><a href="entity.do?method=viewEntityTransactionActivity&amp;dataKey=${param.dataKey}&amp;gridID=${param.gridID}&amp;acronym=${t.acronym}&amp;timeWindow=LOOKBACK"><c:out value="${t.name}"/></a> (<c:out value="${t.acronym}"/>)</td>
      <td>${t.rowCount}</td><td>${t.lookBackRowCount}</td><td>${t.historyRowCount}</td></tr>
  </c:forEach>
</table>
<c:forEach var="t" items="${entityTransactions}">
  <c:if test="${not empty t.dataValues}"><h2><c:out value="${t.name}"/></h2><%@ include file="/fcm/entity/transactionRows.jspf" %></c:if>
</c:forEach>
</body>
</html>
