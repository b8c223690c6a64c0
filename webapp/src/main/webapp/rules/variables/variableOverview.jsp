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
<c:forEach var="kind" items="userVarSegmentList:User variables,inputClientVarSegmentList:Client input variables,outputClientVarSegmentList:Client output variables,systemVarSegmentList:System variables">
<c:set var="list" value="${fn:substringBefore(kind, ':')}"/>
<c:set var="definer" value="${list eq 'userVarSegmentList' ? 'V' : list eq 'inputClientVarSegmentList' ? 'I' : list eq 'outputClientVarSegmentList' ? 'O' : 'system'}"/>
<c:forEach var="s" items="${segmentUseInfoMap[list]}">
<tr><td><c:out value="${fn:substringAfter(kind, ':')}"/></td><td><a href="variables.do?method=listVariables&amp;definer=${definer}&amp;segmorgid=<c:out value="${s.MULTI_ORG_ID}"/>&amp;depth=segment&amp;segment=<c:out value="${s.SEGMENT_ACRONYM}"/>"><c:out value="${s.SEGMENT_ACRONYM}"/></a></td>
<td><c:out value="${s.SEGMENT_DESC}"/></td><td><c:out value="${s.MULTI_ORG_ID}"/></td><td><c:out value="${s.DEFINED_VARIABLE_COUNT}"/></td><td><c:out value="${s.USED_VARIABLE_COUNT}"/></td></tr></c:forEach></c:forEach></table>
<h2>Variable counts by organization</h2>
<%-- the counts of each multi-org id (the entries whose value is a map of counts) --%>
<table border="1" id="useCounts"><tr><th>Organization</th><th>User variables defined</th><th>User variables used</th><th>Client input variables defined</th><th>Client input variables used</th><th>Client output variables defined</th><th>Client output variables used</th></tr>
<c:forEach var="e" items="${segmentUseInfoMap}"><c:if test="${not fn:endsWith(e.key, 'SegmentList') and not fn:endsWith(e.key, 'Count')}"><c:set var="n" value="${e.value}"/>
<tr><td><c:out value="${e.key}"/></td><td><c:out value="${n.definedUserVariableCount}" default="0"/></td><td><c:out value="${n.usedUserVariableCount}" default="0"/></td>
<td><c:out value="${n.definedInputClientVariableCount}" default="0"/></td><td><c:out value="${n.usedInputClientVariableCount}" default="0"/></td>
<td><c:out value="${n.definedOutputClientVariableCount}" default="0"/></td><td><c:out value="${n.usedOutputClientVariableCount}" default="0"/></td></tr></c:if></c:forEach></table>
<p id="systemCounts">System variables defined <c:out value="${segmentUseInfoMap.definedSystemVariableCount}" default="0"/>, used <c:out value="${segmentUseInfoMap.usedSystemVariableCount}" default="0"/></p>
</body>
</html>
