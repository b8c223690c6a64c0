<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Users and roles</title></head>
<body>
<h1>Users and roles</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Users</h2>
<ul><c:forEach var="u" items="${users}"><li><a href="userAdmin.do?method=modifyUser&amp;userId=${u.id}"><c:out value="${u.username}"/></a> <c:out value="${u.status}"/></li></c:forEach></ul>
<form method="post" action="userAdmin.do"><input type="hidden" name="method" value="createUser"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New user"/></form>
<h2>Roles</h2>
<ul><c:forEach var="r" items="${roles}"><li><a href="userAdmin.do?method=modifyRole&amp;roleId=${r.id}"><c:out value="${r.name}"/></a></li></c:forEach></ul>
<form method="post" action="userAdmin.do"><input type="hidden" name="method" value="createRole"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New role"/></form>
</body>
</html>
