<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>User variables</title></head>
<body>
<h1>User variables</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul><li><a href="variables.do?method=listSegments&amp;definer=V&amp;segmorgid=1">Segments</a></li></ul>
<table border="1" id="segmentUse"><tr><th>Segment</th><th>Use</th></tr><c:forEach var="e" items="${segmentUseInfoMap}"><tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body>
</html>
