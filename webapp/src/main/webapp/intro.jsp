<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><title>Introduction</title></head>
<body>
<h1><c:out value="${applicationScope.productName}"/></h1>
<p><a href="${pageContext.request.contextPath}/index.jsp">Start page</a></p>
</body>
</html>
