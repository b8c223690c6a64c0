<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>User</title></head>
<body>
<c:set var="u" value="${user}"/>
<h1>User <c:out value="${u.username}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="userAdminUser.do"><input type="hidden" name="method" value="saveUser"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${u.id}"/><input type="hidden" name="version" value="${u.version}"/>
<input type="hidden" name="oldTeamId" value="${u.oldTeamId}"/><input type="hidden" name="oldTeamVersion" value="${u.oldTeamVersion}"/>
<table>
<tr><th>User name</th><td><input type="text" name="username" value="<c:out value="${u.username}"/>"/></td></tr>
<tr><th>First name</th><td><input type="text" name="firstName" value="<c:out value="${u.firstName}"/>"/></td></tr>
<tr><th>Last name</th><td><input type="text" name="lastName" value="<c:out value="${u.lastName}"/>"/></td></tr>
<tr><th>E-mail</th><td><input type="text" name="emailAddress" value="<c:out value="${u.emailAddress}"/>"/></td></tr>
<tr><th>Phone</th><td><input type="text" name="phoneNumber" value="<c:out value="${u.phoneNumber}"/>"/></td></tr>
<tr><th>Status</th><td><select name="status"><c:forEach var="v" items="ACTIVE,INACTIVE"><option ${u.status eq v ? 'selected' : ''}>${v}</option></c:forEach></select></td></tr>
<tr><th>Team</th><td><select name="team"><option value=""></option><c:forEach var="t" items="${allTeams}"><option value="${t.id}:${t.version}" ${u.teamId eq t.id ? 'selected' : ''}><c:out value="${t.name}"/> (<c:out value="${t.groupName}"/>)</option></c:forEach></select></td></tr>
<tr><th>Roles</th><td><c:forEach var="r" items="${roles}"><c:set var="held" value="false"/><c:forEach var="h" items="${u.roles}"><c:if test="${h eq r.id}"><c:set var="held" value="true"/></c:if></c:forEach>
<label><input type="checkbox" name="roleSels" value="${r.id}" ${held ? 'checked' : ''}/> <c:out value="${r.name}"/></label> </c:forEach></td></tr>
<tr><th>Business units</th><td><c:forEach var="bu" items="${businessUnits}"><c:set var="held" value="false"/><c:forEach var="h" items="${u.businessUnits}"><c:if test="${h eq bu.id}"><c:set var="held" value="true"/></c:if></c:forEach>
<label><input type="checkbox" name="businessUnitSels" value="${bu.id}" ${held ? 'checked' : ''}/> <c:out value="${bu.name}"/></label> </c:forEach></td></tr>
<tr><th>Alert types</th><td><c:forEach var="t" items="${alertTypes}"><c:set var="held" value="false"/><c:forEach var="h" items="${u.alertTypes}"><c:if test="${h.type eq t.type}"><c:set var="held" value="true"/></c:if></c:forEach>
<label><input type="checkbox" name="alertTypeSels" value="<c:out value="${t.type}"/>" ${held ? 'checked' : ''}/> <c:out value="${t.name}"/></label> </c:forEach></td></tr>
<tr><th>Organizations (ids)</th><td><c:forEach var="m" items="${u.multiOrgs}"><label><input type="checkbox" name="multiOrgSels" value="${m}" checked/> <c:out value="${m}"/></label> </c:forEach></td></tr>
</table>
<input type="submit" value="Save"/></form>
<p>Last changed by <c:out value="${u.lastUpdateUser}"/>. <a href="userAdmin.do?method=listUsers">Users and roles</a></p>
</body>
</html>
