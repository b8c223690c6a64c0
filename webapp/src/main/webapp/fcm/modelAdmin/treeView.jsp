<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Score models</title></head>
<body>
<h1>Score models</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul>
  <c:forEach var="m" items="${modelScores}">
    <li><a href="modelAdmin.do?method=modifyModel&amp;id=${m.id}"><c:out value="${m.label}"/></a> <c:out value="${m.model}"/></li>
  </c:forEach>
</ul>
<form method="post" action="modelAdmin.do"><input type="hidden" name="method" value="createModel"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="submit" value="New model"/></form>
</body>
</html>
