<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Variable history</title></head>
<body>
<h1>History of <c:out value="${fieldName}"/> (build <c:out value="${buildId}"/>)</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="uvHist"><tr><c:forEach var="n" items="${colNames}"><th><c:out value="${n}"/></th></c:forEach></tr>
<c:forEach var="row" items="${uvHist}"><tr><c:forEach var="n" items="${colNames}"><td><c:out value="${row[n]}"/></td></c:forEach></tr></c:forEach></table>
</body>
</html>
