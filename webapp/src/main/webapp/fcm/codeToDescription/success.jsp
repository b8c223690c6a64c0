<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The description of a code (getDescription). --%>
<html>
<head><title>Code</title></head>
<body>
<c:if test="${not empty errMsg}"><p class="error"><c:out value="${errMsg}"/></p></c:if>
<table border="1" id="code"><tr><th>Code</th><td><c:out value="${param.type}"/> <c:out value="${param.code}"/></td></tr><tr><th>Description</th><td id="desc"><c:out value="${desc}"/></td></tr>
<tr><th>Valid</th><td><c:out value="${valid}"/></td></tr><tr><th>Not valid</th><td><c:out value="${invalid}"/></td></tr>
<c:if test="${not empty notInBoth}"><tr><th>Not in both</th><td><c:out value="${notInBoth}"/></td></tr></c:if></table>
</body>
</html>
