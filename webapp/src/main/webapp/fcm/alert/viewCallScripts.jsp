<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Call scripts</title></head>
<body>
<h1>Call scripts of alert <c:out value="${param.alert}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="s" items="${alertCallScripts}"><h2><c:out value="${s.name}"/><c:if test="${s.id eq defaultCallScript}"> (default)</c:if></h2><pre><c:out value="${s.text}"/></pre></c:forEach>
<p><a href="alert.do?method=view&amp;alert=<c:out value="${param.alert}"/>">The alert</a></p>
</body>
</html>
