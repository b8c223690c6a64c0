<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Segment</title></head>
<body>
<c:set var="seg" value="${segmentInfo}"/>
<h1>Segment <c:out value="${seg.segmentAcronym}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="segment"><tr><th>Segment</th><th>Description</th><th>Prefix</th><th>Length</th><th>Business unit</th><th>Organization</th><th>Changed</th><th>Update number</th></tr>
<%@ include file="/rules/variables/segmentRows.jspf" %></table>
<p>Longest segment: <c:out value="${maxSegmentLength}"/>. <a href="variables.do?method=editSegment&amp;definer=<c:out value="${seg.definer}"/>&amp;segmorgid=${seg.segmentMultiOrgId}&amp;segmentName=<c:out value="${seg.segmentAcronym}"/>">Edit</a></p>
</body>
</html>
