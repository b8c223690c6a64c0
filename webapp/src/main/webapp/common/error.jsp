<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The failure of the last request: the message the action or the exception handler left (errorMessage, the
     exception Struts stored, or the exception of the page), in the words of the application's bundle. --%>
<c:set var="failure" value="${requestScope['org.apache.struts.action.EXCEPTION']}"/>
<c:if test="${empty failure}"><c:set var="failure" value="${pageContext.exception}"/></c:if>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>The request failed</h1>
<p id="error"><c:out value="${requestScope.errorMessage}"/><c:if test="${not empty failure}"><c:out value="${failure.localizedMessage}" default="${failure['class'].simpleName}"/></c:if></p>
<p><a href="javascript:history.back()">Back</a></p>
</body>
</html>
