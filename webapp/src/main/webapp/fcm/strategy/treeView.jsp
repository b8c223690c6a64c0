<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Strategies</title></head>
<body>
<h1>Strategies</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="strategies"><tr><th>Name</th><th>Description</th><th>Status</th><th>Type</th><th>Priority</th><th>Business unit</th><th></th></tr>
<c:forEach var="s" items="${sa_strategies}"><tr><td><a href="strategy.do?method=modify&amp;id=${s.id}"><c:out value="${s.name}"/></a></td><td><c:out value="${s.description}"/></td>
<td><c:out value="${s.status}"/></td><td><c:out value="${s.type}"/></td><td><c:out value="${s.priority}"/></td><td><c:out value="${s.businessUnitId}"/></td>
<td><form method="post" action="strategy.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${s.id}"/><input type="hidden" name="version" value="${s.version}"/>
<button name="method" value="delete">Delete</button></form>
<form method="post" action="queue.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="strategyId" value="${s.id}"/><button name="method" value="create">New queue</button></form></td></tr></c:forEach>
</table>
<form method="post" action="strategy.do"><input type="hidden" name="method" value="create"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<label>Business unit <select name="businessUnitId"><c:forEach var="bu" items="${businessUnits}"><option value="${bu.id}"><c:out value="${bu.name}"/></option></c:forEach></select></label>
<input type="submit" value="New strategy"/></form>
<p><a href="strategy.do?method=priorityList">Rank strategies</a></p>
</body>
</html>
