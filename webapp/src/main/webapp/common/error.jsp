<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<p id="error"><c:out value="${requestScope.errorMessage}"/><c:out value="${pageContext.exception.message}"/><c:out value="${requestScope['org.apache.struts.action.EXCEPTION'].message}"/></p>
</body>
</html>
