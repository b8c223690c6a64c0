<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Organizations</title></head>
<body>
<h1>Organizations</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="multiorgNodes"><tr><th>Key</th><th>Name</th><th>Label</th><th>Parent</th><th>Challenger %</th><th></th></tr>
<c:forEach var="n" items="${multiorgNodes}"><tr><td><c:out value="${n.key}"/></td><td><a href="multiOrg.do?method=modifyNode&amp;id=${n.id}"><c:out value="${n.name}"/></a></td><td><c:out value="${n.label}"/></td><td><c:out value="${n.parentId}"/></td><td><c:out value="${n.challengerPercentage}"/></td>
<td><form method="post" action="multiOrg.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${n.id}"/><input type="hidden" name="parentId" value="${n.id}"/><input type="hidden" name="version" value="${n.version}"/><input type="hidden" name="name" value="<c:out value="${n.name}"/>"/>
<button name="method" value="createNode">New child</button> <button name="method" value="deleteNode">Delete</button></form></td></tr></c:forEach>
</table>
<h2>Models</h2>
<table border="1" id="models"><tr><th>Model</th><th>Package</th><th>Version</th><th></th></tr>
<c:forEach var="m" items="${models}"><tr><td><a href="multiOrg.do?method=modifyModel&amp;id=${m.id}"><c:out value="${m.name}"/></a></td><td><c:out value="${m.packageName}"/></td><td><c:out value="${m.version}"/></td>
<td><form method="post" action="multiOrg.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${m.id}"/><input type="hidden" name="name" value="<c:out value="${m.name}"/>"/><button name="method" value="deleteModel">Delete</button></form></td></tr></c:forEach>
</table>
<form method="post" action="multiOrg.do"><input type="hidden" name="method" value="createModel"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New model"/></form>
</body>
</html>
