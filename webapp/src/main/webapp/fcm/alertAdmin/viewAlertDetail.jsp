<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Alert</title></head>
<body>
<h1>Alert <c:out value="${param.alert}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="alert.do?method=view&amp;alert=<c:out value="${param.alert}"/>">The alert and its entity</a></p>
</body>
</html>
