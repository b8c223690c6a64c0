<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Where resubmitMessage redirects: the outcome and the way back to the failures of the type. --%>
<html>
<head><title>Failed messages</title></head>
<body>
<h1>Failed <c:out value="${param.type}"/> messages</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="e" items="${sessionScope.errorDetails}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<p><a href="console.do?method=viewMessageFailures&amp;type=<c:out value="${param.type}"/>">Failed messages</a></p>
</body>
</html>
