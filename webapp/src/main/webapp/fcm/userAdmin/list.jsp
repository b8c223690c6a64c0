<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Users and roles</title></head>
<body>
<h1>Users and roles</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Users</h2>
<table border="1" id="users"><tr><th>User</th><th>Name</th><th>E-mail</th><th>Phone</th><th>Status</th><th></th></tr>
<c:forEach var="u" items="${users}"><tr><td><a href="userAdmin.do?method=modifyUser&amp;userId=${u.id}"><c:out value="${u.username}"/></a></td><td><c:out value="${u.firstName}"/> <c:out value="${u.lastName}"/></td>
<td><c:out value="${u.emailAddress}"/></td><td><c:out value="${u.phoneNumber}"/></td><td><c:out value="${u.status}"/></td>
<td><form method="post" action="userAdmin.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="userId" value="${u.id}"/><input type="hidden" name="version" value="${u.version}"/><input type="hidden" name="username" value="<c:out value="${u.username}"/>"/>
<button name="method" value="copyUser">Copy</button> <button name="method" value="deleteUser">Delete</button></form></td></tr></c:forEach>
</table>
<form method="post" action="userAdmin.do"><input type="hidden" name="method" value="createUser"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New user"/></form>
<h2>Roles</h2>
<table border="1" id="roles"><tr><th>Role</th><th>Description</th><th></th></tr>
<c:forEach var="r" items="${roles}"><tr><td><a href="userAdmin.do?method=modifyRole&amp;roleId=${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.description}"/></td>
<td><form method="post" action="userAdmin.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="roleId" value="${r.id}"/><input type="hidden" name="version" value="${r.version}"/><input type="hidden" name="roleName" value="<c:out value="${r.name}"/>"/>
<button name="method" value="copyRole">Copy</button> <button name="method" value="deleteRole">Delete</button></form></td></tr></c:forEach>
</table>
<form method="post" action="userAdmin.do"><input type="hidden" name="method" value="createRole"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New role"/></form>
</body>
</html>
