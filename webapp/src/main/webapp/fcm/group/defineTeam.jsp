<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Team</title></head>
<body>
<c:set var="t" value="${team}"/>
<h1>Team <c:out value="${t.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="groupTeam.do"><input type="hidden" name="method" value="saveTeam"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${t.id}"/><input type="hidden" name="version" value="${t.version}"/><input type="hidden" name="businessUnit" value="${t.businessUnit}"/>
<table>
<tr><th>Name</th><td><input type="text" name="name" value="<c:out value="${t.name}"/>"/></td></tr>
<tr><th>Description</th><td><input type="text" name="desc" value="<c:out value="${t.desc}"/>"/></td></tr>
<tr><th>Status</th><td><select name="status"><c:forEach var="v" items="ACTIVE,INACTIVE"><option ${t.status eq v ? 'selected' : ''}>${v}</option></c:forEach></select></td></tr>
<tr><th>Group</th><td><select name="groupId"><c:forEach var="g" items="${groups}"><option value="${g.id}" ${g.id eq t.groupId ? 'selected' : ''}><c:out value="${g.name}"/></option></c:forEach></select></td></tr>
<tr><th>Supervisor</th><td><select name="supervisor"><option value="0"></option><c:forEach var="u" items="${supervisors}"><option value="${u.id}" ${u.id eq t.supervisor ? 'selected' : ''}><c:out value="${u.username}"/></option></c:forEach></select></td></tr>
<tr><th>Users</th><td><c:forEach var="u" items="${sessionScope.activeUsers}"><c:set var="held" value="false"/><c:forEach var="h" items="${t.users}"><c:if test="${h.id eq u.id}"><c:set var="held" value="true"/></c:if></c:forEach>
<label><input type="checkbox" name="assignedUsers" value="${u.id}" ${held ? 'checked' : ''}/> <c:out value="${u.username}"/></label> </c:forEach></td></tr>
</table>
<input type="submit" value="Save"/></form>
<p><a href="group.do?method=listBusinessUnits">Business units, groups and teams</a></p>
</body>
</html>
