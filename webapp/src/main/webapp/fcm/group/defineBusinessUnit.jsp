<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Business unit</title></head>
<body>
<c:set var="bu" value="${businessUnit}"/>
<h1>Business unit <c:out value="${bu.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="groupBusinessUnit.do"><input type="hidden" name="method" value="saveBusinessUnit"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${bu.id}"/><input type="hidden" name="version" value="${bu.version}"/>
<table>
<tr><th>Name</th><td><input type="text" name="name" value="<c:out value="${bu.name}"/>"/></td></tr>
<tr><th>Description</th><td><input type="text" name="desc" value="<c:out value="${bu.desc}"/>"/></td></tr>
<tr><th>Organization</th><td><select name="rootMultiOrgId"><c:forEach var="m" items="${empty tenantOrgNodes ? multiOrgs : tenantOrgNodes}"><option value="${m.id}" ${m.id eq bu.rootMultiOrgId ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach></select></td></tr>
<tr><th>Users</th><td><c:forEach var="u" items="${sessionScope.activeUsers}"><c:set var="held" value="false"/><c:forEach var="h" items="${bu.users}"><c:if test="${h.id eq u.id}"><c:set var="held" value="true"/></c:if></c:forEach>
<label><input type="checkbox" name="assignedUsers" value="${u.id}" ${held ? 'checked' : ''}/> <c:out value="${u.username}"/></label> </c:forEach></td></tr>
</table>
<input type="submit" value="Save"/></form>
<c:if test="${not empty bu.deleteAllowedMsg and bu.deleteAllowedMsg ne 'YES'}"><p><c:out value="${bu.deleteAllowedMsg}"/></p></c:if>
<p><a href="group.do?method=listBusinessUnits">Business units, groups and teams</a></p>
</body>
</html>
