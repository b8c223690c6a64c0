<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Role</title></head>
<body>
<h1>Role <c:out value="${role.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="userAdminRole.do">
  <input type="hidden" name="method" value="saveRole"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${role.id}"/>
  <input type="hidden" name="version" value="${role.version}"/>
  <p>Name <input type="text" name="name" value="<c:out value='${role.name}'/>"/></p>
  <p>Description <input type="text" name="description" value="<c:out value='${role.description}'/>"/></p>
  <h2>Privileges</h2>
  <c:forEach var="p" items="${privileges}">
    <c:set var="held" value="false"/><c:forEach var="h" items="${role.privileges}"><c:if test="${h == p.id}"><c:set var="held" value="true"/></c:if></c:forEach>
    <label><input type="checkbox" name="assignedPrivileges" value="${p.id}" ${held ? 'checked' : ''}/> <c:out value="${p.name}"/> <c:out value="${p.description}"/></label><br/>
  </c:forEach>
  <h2>Users</h2>
  <c:forEach var="u" items="${users}">
    <c:set var="held" value="false"/><c:forEach var="h" items="${role.assignedUsers}"><c:if test="${h == u.id}"><c:set var="held" value="true"/></c:if></c:forEach>
    <label><input type="checkbox" name="assignedUserIds" value="${u.id}" ${held ? 'checked' : ''}/> <c:out value="${u.username}"/></label><br/>
  </c:forEach>
  <input type="submit" value="Save"/>
</form>
<p><a href="userAdmin.do?method=listUsers">Users and roles</a></p>
</body>
</html>
