<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Analyst list fields</title></head>
<body>
<h1>Fields for analyst lists</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="segments"><tr><th>Segment</th></tr><c:forEach var="s" items="${segments}"><tr><td><c:out value="${s.key}"/></td></tr></c:forEach></table>
</body>
</html>
