<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><title>Start</title></head>
<body>
<p id="user">Signed in as <c:out value="${sessionScope.username}"/></p>
<p><a href="${pageContext.request.contextPath}/index.jsp">Start page</a></p>
</body>
</html>
