<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- segmentUseInfoMap (RulesServiceImpl.getSegmentUseInfo): the segments by kind (userVarSegmentList, systemVarSegmentList,
     inputClientVarSegmentList, outputClientVarSegmentList: rows of SEGMENT_ACRONYM, SEGMENT_DESC, MULTI_ORG_ID and the
     variable counts) and, under each multi-org id, the defined and used variable counts by segment. --%>
<html>
<head><title>User variables</title></head>
<body>
<h1>User variables</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul><li><a href="variables.do?method=listSegments&amp;definer=V&amp;segmorgid=1">Segments</a></li></ul>
<table border="1" id="segmentUse"><tr><th>Kind</th><th>Segment</th><th>Description</th><th>Organization</th><th>Variables</th><th>Used</th></tr>
<c:forEach var="e" items="${segmentUseInfoMap}"><c:if test="${fn:endsWith(e.key, 'SegmentList')}"><c:forEach var="s" items="${e.value}">
<c:set var="definer" value="${e.key eq 'userVarSegmentList' ? 'V' : e.key eq 'inputClientVarSegmentList' ? 'I' : e.key eq 'outputClientVarSegmentList' ? 'O' : 'system'}"/>
<tr><td><c:out value="${e.key}"/></td><td><a href="variables.do?method=listVariables&amp;definer=${definer}&amp;segmorgid=<c:out value="${s.MULTI_ORG_ID}"/>&amp;depth=segment&amp;segment=<c:out value="${s.SEGMENT_ACRONYM}"/>"><c:out value="${s.SEGMENT_ACRONYM}"/></a></td>
<td><c:out value="${s.SEGMENT_DESC}"/></td><td><c:out value="${s.MULTI_ORG_ID}"/></td><td><c:out value="${s.DEFINED_VARIABLE_COUNT}"/></td><td><c:out value="${s.USED_VARIABLE_COUNT}"/></td></tr></c:forEach></c:if></c:forEach></table>
<h2>Variable counts by organization</h2>
<table border="1" id="useCounts"><tr><th>Organization</th><th>Count</th><th>Value</th></tr>
<c:forEach var="e" items="${segmentUseInfoMap}"><c:if test="${not fn:endsWith(e.key, 'SegmentList')}"><c:forEach var="n" items="${e.value}">
<tr><td><c:out value="${e.key}"/></td><td><c:out value="${n.key}"/></td><td><c:out value="${n.value}"/></td></tr></c:forEach></c:if></c:forEach></table>
</body>
</html>
