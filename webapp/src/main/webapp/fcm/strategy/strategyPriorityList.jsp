<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Strategy ranking</title></head>
<body>
<h1>Strategy ranking</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="strategy.do"><input type="hidden" name="method" value="rank"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<table border="1" id="strategies"><tr><th>Priority</th><th>Name</th><th>Status</th><th>Type</th></tr>
<c:forEach var="s" items="${sa_strategies}"><tr>
<td><input type="text" size="3" name="newStrategyPriority(${s.id})" value="${s.priority}:${s.version}"/></td><td><c:out value="${s.name}"/></td>
<td><c:out value="${STATUS_LABELS[s.status]}" default="${s.status}"/></td><td><c:out value="${TYPE_LABELS[s.type]}" default="${s.type}"/></td></tr></c:forEach>
</table>
<p>Priority: the new rank, then ":" and the version shown.</p>
<input type="submit" value="Save ranking"/></form>
</body>
</html>
