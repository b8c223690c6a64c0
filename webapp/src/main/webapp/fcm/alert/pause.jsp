<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Alert paused</title></head>
<body>
<h1>Alert <c:out value="${param.alert}"/> paused</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="alert.do"><input type="hidden" name="method" value="unpause"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="alert" value="<c:out value="${param.alert}"/>"/><input type="submit" value="Resume"/></form>
<p><a href="main.do?method=viewAnalystMain">Analyst workstation</a></p>
</body>
</html>
