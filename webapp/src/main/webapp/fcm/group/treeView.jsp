<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Business units, groups and teams</title></head>
<body>
<h1>Business units, groups and teams</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Business units</h2>
<table border="1" id="businessUnits"><tr><th>Business unit</th><th>Description</th><th></th></tr>
<c:forEach var="bu" items="${businessUnits}"><tr><td><a href="group.do?method=modifyBusinessUnit&amp;id=${bu.id}"><c:out value="${bu.name}"/></a></td><td><c:out value="${bu.desc}"/></td>
<td><form method="post" action="group.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${bu.id}"/><input type="hidden" name="name" value="<c:out value="${bu.name}"/>"/><input type="hidden" name="version" value="${bu.version}"/>
<button name="method" value="deleteBusinessUnit">Delete</button></form>
<form method="post" action="group.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="businessUnitId" value="${bu.id}"/><button name="method" value="createGroup">New group</button></form></td></tr></c:forEach>
</table>
<form method="post" action="group.do"><input type="hidden" name="method" value="createBusinessUnit"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New business unit"/></form>
<h2>Groups</h2>
<table border="1" id="groups"><tr><th>Group</th><th>Code</th><th>Description</th><th>Status</th><th>Business unit</th><th></th></tr>
<c:forEach var="g" items="${groups}"><tr><td><a href="group.do?method=modifyGroup&amp;id=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.groupCode}"/></td><td><c:out value="${g.desc}"/></td><td><c:out value="${g.status}"/></td>
<td><c:forEach var="bu" items="${businessUnits}"><c:if test="${bu.id eq g.businessUnit}"><c:out value="${bu.name}"/></c:if></c:forEach></td>
<td><form method="post" action="group.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${g.id}"/><input type="hidden" name="name" value="<c:out value="${g.name}"/>"/><input type="hidden" name="version" value="${g.version}"/><input type="hidden" name="businessUnit" value="${g.businessUnit}"/>
<button name="method" value="deleteGroup">Delete</button></form>
<form method="post" action="group.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="groupId" value="${g.id}"/><input type="hidden" name="businessUnitId" value="${g.businessUnit}"/><button name="method" value="createTeam">New team</button></form></td></tr></c:forEach>
</table>
<h2>Teams</h2>
<table border="1" id="teams"><tr><th>Team</th><th>Group</th><th>Description</th><th>Status</th><th></th></tr>
<c:forEach var="t" items="${teams}"><tr><td><a href="group.do?method=modifyTeam&amp;id=${t.id}"><c:out value="${t.name}"/></a></td><td><c:out value="${t.groupName}"/></td><td><c:out value="${t.desc}"/></td><td><c:out value="${t.status}"/></td>
<td><form method="post" action="group.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${t.id}"/><input type="hidden" name="name" value="<c:out value="${t.name}"/>"/><input type="hidden" name="version" value="${t.version}"/><input type="hidden" name="groupId" value="${t.groupId}"/><input type="hidden" name="businessUnit" value="${t.businessUnit}"/>
<button name="method" value="deleteTeam">Delete</button></form></td></tr></c:forEach>
</table>
</body>
</html>
