<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The transactions of an entity in one activity of a grid template, in a time window (LOOKBACK, HISTORY, ALL). --%>
<html>
<head><title>Entity transaction activity</title></head>
<body>
<c:set var="t" value="${entityTransactionActivity}"/>
<h1><c:out value="${t.name}"/> transactions of <c:out value="${displayEntity.entityID}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="tranType" value="${not empty param.tranType ? param.tranType : 'CARD'}"/>
<p>${t.rowCount} transactions (look-back ${t.lookBackRowCount}, history ${t.historyRowCount}); from row ${startRow}.
  <c:forEach var="w" items="LOOKBACK,HISTORY,ALL"><a href="entity.do?method=viewEntityTransactionActivity&amp;dataKey=${param.dataKey}&amp;gridID=${param.gridID}&amp;acronym=${param.acronym}&amp;timeWindow=${w}">${w}</a> </c:forEach></p>
<%@ include file="/fcm/entity/transactionRows.jspf" %>
</body>
</html>
