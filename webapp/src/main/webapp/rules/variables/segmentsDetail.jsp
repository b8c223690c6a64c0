<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Segments</title></head>
<body>
<h1>Segments</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="segments"><tr><th>Segment</th><th>Description</th><th>Prefix</th><th>Length</th><th>Business unit</th><th>Organization</th><th>Changed</th><th>Update number</th></tr>
<c:forEach var="seg" items="${segments}"><%@ include file="/rules/variables/segmentRows.jspf" %></c:forEach></table>
<form method="get" action="variables.do"><input type="hidden" name="method" value="newSegment"/><input type="hidden" name="definer" value="<c:out value="${param.definer}"/>"/><input type="hidden" name="segmorgid" value="<c:out value="${param.segmorgid}"/>"/><input type="submit" value="New segment"/></form>
<p><a href="variables.do?method=listVariableFolders">User variables</a></p>
</body>
</html>
