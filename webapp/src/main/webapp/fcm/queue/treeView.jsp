<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Where the queue actions return after create, copy and delete: the outcome, the queue worked on
     (session qa_queue) and the queues of its strategy (session sa_strategy). --%>
<html>
<head><title>Queues</title></head>
<body>
<h1>Queues</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="s" value="${sessionScope.sa_strategy}"/>
<c:if test="${not empty sessionScope.qa_queue and not empty param.qa_queueId}"><p id="queue">Queue <a href="queue.do?method=modify&amp;id=${sessionScope.qa_queue.id}"><c:out value="${sessionScope.qa_queue.name}"/></a></p></c:if>
<c:if test="${not empty s}">
<h2>Strategy <c:out value="${s.name}"/></h2>
<table border="1" id="queues"><tr><th>Queue</th><th>Description</th><th>Status</th><th>Priority</th><th></th></tr>
<c:forEach var="q" items="${s.queues}"><tr><td><a href="queue.do?method=modify&amp;id=${q.id}"><c:out value="${q.name}"/></a></td><td><c:out value="${q.description}"/></td><td><c:out value="${q.status}"/></td><td><c:out value="${q.priority}"/></td>
<td><form method="post" action="queue.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${q.id}"/><input type="hidden" name="version" value="${q.version}"/>
<button name="method" value="copy">Copy</button></form></td></tr></c:forEach>
</table>
<form method="post" action="queue.do"><input type="hidden" name="method" value="create"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="strategyId" value="${s.id}"/><input type="submit" value="New queue"/></form>
</c:if>
<p><a href="strategy.do?method=list">Strategies</a> <a href="queue.do?method=priorityList">Queue ranking</a></p>
</body>
</html>
