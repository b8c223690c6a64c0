<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Group</title></head>
<body>
<c:set var="g" value="${group}"/>
<h1>Group <c:out value="${g.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="groupGroup.do"><input type="hidden" name="method" value="saveGroup"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${g.id}"/><input type="hidden" name="version" value="${g.version}"/><input type="hidden" name="oldBusinessUnit" value="${g.businessUnit}"/>
<table>
<tr><th>Name</th><td><input type="text" name="name" value="<c:out value="${g.name}"/>"/></td></tr>
<tr><th>Description</th><td><input type="text" name="desc" value="<c:out value="${g.desc}"/>"/></td></tr>
<tr><th>Group code</th><td><input type="text" name="groupCode" value="<c:out value="${g.groupCode}"/>"/> <c:forEach var="gc" items="${groupCodes}"><c:out value="${gc.code}"/> </c:forEach></td></tr>
<tr><th>Supervisor</th><td><select name="supervisor"><option value=""></option><c:forEach var="u" items="${supervisors}"><option value="${u.id}" ${u.id eq g.supervisor ? 'selected' : ''}><c:out value="${u.username}"/></option></c:forEach></select></td></tr>
<tr><th>Business unit</th><td><select name="businessUnit"><c:forEach var="bu" items="${businessUnits}"><option value="${bu.id}" ${bu.id eq g.businessUnit ? 'selected' : ''}><c:out value="${bu.name}"/></option></c:forEach></select></td></tr>
<tr><th>Teams (ids)</th><td><c:forEach var="t" items="${g.teams}"><input type="hidden" name="teamList" value="${t}"/><c:out value="${t}"/> </c:forEach></td></tr>
</table>
<input type="submit" value="Save"/></form>
<p><a href="group.do?method=listBusinessUnits">Business units, groups and teams</a></p>
</body>
</html>
