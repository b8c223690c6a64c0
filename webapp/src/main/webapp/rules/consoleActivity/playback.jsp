<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Recording</title></head>
<body>
<h1>Recording <c:out value="${serverFileName}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${refreshOverview eq 'true'}"><p>The recording is no longer there. <a href="console.do?method=showOverview">Console</a></p></c:if>
<p>Folder <c:out value="${dir}"/>, rows from <c:out value="${firstRow}${firstrow}"/>, <c:out value="${rowcount}"/> shown of <c:out value="${fileSize}${sizeoffile}"/>.</p>
<c:if test="${not empty columnHeaders}">
<table border="1" id="stats"><tr><c:forEach var="h" items="${columnHeaders}"><th><c:out value="${h}"/></th></c:forEach></tr>
<c:forEach var="row" items="${newJOSEStats}"><tr><c:forEach var="h" items="${columnHeaders}"><td><c:out value="${row[h]}"/></td></c:forEach></tr></c:forEach></table>
</c:if>
<c:if test="${not empty stats}"><p><c:out value="${fn:length(stats)}"/> rows of the pipeline's statistics.</p></c:if>
<c:set var="rec" value="${empty type ? param.type : type}"/>
<p><a href="consoleActivity.do?method=playRecording&amp;type=<c:out value="${rec}"/>&amp;op=export">Export</a>
 <a href="consoleActivity.do?method=playRecording&amp;type=<c:out value="${rec}"/>&amp;op=delete">Delete</a>
 <a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
