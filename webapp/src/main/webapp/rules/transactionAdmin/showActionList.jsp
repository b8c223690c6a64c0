<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Actions</title></head>
<body>
<h1>Actions of <c:out value="${param.transactionName}${param.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="transactionAdmin.do?method=listActions&amp;id=<c:out value="${param.transactionId}${param.id}"/>&amp;name=<c:out value="${param.transactionName}${param.name}"/>">Actions</a></p>
</body>
</html>
