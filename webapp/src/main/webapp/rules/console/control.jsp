<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Servers</title></head>
<body>
<h1>Servers</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p>Checked from <c:out value="${start}"/> to <c:out value="${end}"/>.</p>
<c:if test="${not empty oseResponse}"><p id="oseResponse"><c:out value="${oseResponse}"/></p></c:if>
<c:if test="${not empty agsResponse}"><p id="agsResponse"><c:out value="${agsResponse}"/></p></c:if>
<c:if test="${not empty response}"><p id="response"><c:out value="${response}"/></p></c:if>
<%@ include file="/rules/console/servers.jspf" %>
<p><a href="console.do?method=pingServers">Check again</a> <a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
