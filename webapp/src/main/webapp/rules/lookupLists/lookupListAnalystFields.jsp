<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Analyst list fields</title></head>
<body>
<h1>Fields for analyst lists</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="segments"><tr><th>Segment</th><th>Fields (id)</th></tr><c:forEach var="s" items="${segments}"><tr><td><c:out value="${s.key}"/></td>
<td><c:forEach var="f" items="${s.value}"><c:out value="${f.value}"/> (<c:out value="${f.key}"/>) </c:forEach></td></tr></c:forEach></table>
</body>
</html>
