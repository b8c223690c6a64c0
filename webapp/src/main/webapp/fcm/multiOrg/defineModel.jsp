<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Model</title></head>
<body>
<c:set var="m" value="${model}"/>
<h1>Model <c:out value="${m.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="multiOrg.do"><input type="hidden" name="method" value="saveModel"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${m.id}"/>
<p>Name <input type="text" name="name" value="<c:out value="${m.name}"/>"/> package <input type="text" name="packageName" value="<c:out value="${m.packageName}"/>"/></p>
<input type="submit" value="Save"/></form>
<p>Created by <c:out value="${m.createUser}"/>. <a href="multiOrg.do?method=listNodes">Organizations</a></p>
</body>
</html>
