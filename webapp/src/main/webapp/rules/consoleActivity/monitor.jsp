<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Activity monitor</title></head>
<body>
<h1>Activity monitor: <c:out value="${param.type}"/> <c:out value="${param.serverHost}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${not empty error}"><p class="error" id="error"><c:out value="${error}"/></p></c:if>
<c:if test="${not empty oseNotConnected}"><p class="error">The engine is not connected.</p></c:if>
<p>At <c:out value="${timestamp}"/>. <c:out value="${OSEstatus}"/></p>
<c:if test="${isJOSE}">
<%-- the engine's statistics: one value per column, the difference to the last refresh --%>
<table border="1" id="stats"><tr><c:forEach var="col" items="${statColumns}"><th><c:out value="${col}"/></th></c:forEach></tr>
<tr><c:forEach var="v" items="${newJOSEStats}"><td><c:out value="${v}"/></td></c:forEach></tr></table>
</c:if>
<c:forEach var="m" items="bar,config,counter,gauge,rate"><c:set var="names" value="${requestScope[m.concat('Names')]}"/>
<c:if test="${not empty names}"><p><c:out value="${m}"/> (<c:out value="${requestScope[m.concat('NamesCount')]}"/>): <c:forEach var="n" items="${names}"><c:out value="${n}"/> </c:forEach></p></c:if></c:forEach>
<p><a href="consoleActivity.do?method=monPerf&amp;type=<c:out value="${param.type}"/>&amp;serverHost=<c:out value="${param.serverHost}"/>&amp;recordingGuid=<c:out value="${param.recordingGuid}"/>">Refresh</a>
 <a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
