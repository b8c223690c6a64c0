<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The alerts of a queue; close and move read alertSelections: comma-separated (id_version) tokens. --%>
<html>
<head><title>Alerts in queue</title></head>
<body>
<h1>Alerts in queue <c:out value="${selectedQueue.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="alerts"><tr><th>Alert</th><th>Type</th><th>Entity</th><th>Status</th><th>Score</th><th>Highest score</th><th>Last amount</th><th>Last transaction</th><th>Created</th><th>Selection</th></tr>
<c:forEach var="a" items="${alertsList}"><tr><td><a href="alertAdmin.do?method=viewAlertDetail&amp;alert=${a.alertId}"><c:out value="${a.alertId}"/></a></td><td><c:out value="${a.alertType}"/></td><td><c:out value="${a.alertValue}"/></td>
<td><c:out value="${a.alertStatus}"/></td><td><c:out value="${a.score}"/></td><td><c:out value="${a.hwmScore}"/></td><td><c:out value="${a.lastTransactionAmount}"/></td><td><c:out value="${a.lastTransactionTimestamp}"/></td><td><c:out value="${a.createTimestamp}"/></td><td>(${a.alertId}_${a.version})</td></tr></c:forEach></table>
<form method="post" action="alertAdmin.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="queueId" value="${selectedQueue.id}"/>
<p>Alerts <input type="text" name="alertSelections" value="<c:out value="${alertSelections}"/>" size="40"/> <button name="method" value="close">Close</button> <button name="method" value="closeall">Close all</button></p>
<p>Move to <select name="targetQueueId"><c:forEach var="q" items="${queuesList}"><option value="${q.id}"><c:out value="${q.strategyName}"/> / <c:out value="${q.name}"/></option></c:forEach></select>
<button name="method" value="move">Move</button> <button name="method" value="moveall">Move all</button></p></form>
<p>Queues: <c:forEach var="q" items="${queuesList}"><a href="alertAdmin.do?method=list&amp;queueId=${q.id}"><c:out value="${q.name}"/></a> </c:forEach></p>
</body>
</html>
