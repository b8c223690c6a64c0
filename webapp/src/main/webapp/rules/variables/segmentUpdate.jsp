<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A new or changed segment: saveSegment reads the segment's fields under the names below. --%>
<html>
<head><title>Segment</title></head>
<body>
<c:set var="seg" value="${segmentInfo}"/>
<h1>Segment <c:out value="${seg.segmentAcronym}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="variables.do"><input type="hidden" name="method" value="saveSegment"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="definer" value="<c:out value="${param.definer}"/>"/><input type="hidden" name="segmorgid" value="<c:out value="${param.segmorgid}"/>"/><input type="hidden" name="depth" value="segment"/>
<input type="hidden" name="segmentId" value="${seg.segmentId}"/><input type="hidden" name="segmentUpNbr" value="${seg.lstUpdtNbr}"/>
<input type="hidden" name="createUser" value="<c:out value="${seg.createUser}"/>"/><input type="hidden" name="lstUpdtUser" value="<c:out value="${seg.lstUpdtUser}"/>"/>
<input type="hidden" name="createTimestamp" value="${seg.createTimestampUtcMillis}"/><input type="hidden" name="lstUpdtTimestamp" value="${seg.lstUpdtTimestampUtcMillis}"/>
<table>
<tr><th>Segment</th><td><input type="text" name="segment" value="<c:out value="${seg.segmentAcronym}"/>" maxlength="${maxSegmentLength}"/></td></tr>
<tr><th>Description</th><td><input type="text" name="segmentDesc" value="<c:out value="${seg.segmentDesc}"/>"/></td></tr>
<tr><th>Prefix</th><td><select name="segmentPrefixChar"><c:forEach var="p" items="${availableSegmentPrefixChars}"><option ${p eq seg.segmentPrefixChar ? 'selected' : ''}><c:out value="${p}"/></option></c:forEach></select></td></tr>
<tr><th>Key fields (ids, separated by a blank)</th><td><input type="text" name="segmentKeyFieldIds" value="<c:out value="${seg.getSegmentKeyFieldIds(' ')}"/>"/><br/><c:forEach var="k" items="${keyFields}"><c:out value="${k.value}"/>: <c:out value="${k.label}"/><br/></c:forEach></td></tr>
<tr><th>Business unit</th><td><select name="segmentBusinessUnitId"><c:forEach var="bu" items="${legalBusinessUnits}"><option value="${bu.buId}" ${bu.buId eq seg.segmentBusinessUnitId ? 'selected' : ''}><c:out value="${bu.buName}"/></option></c:forEach></select> (working in <c:out value="${workingBuName}"/>)</td></tr>
</table>
<input type="submit" value="Save"/></form>
<c:if test="${not seg.segmentTemplate}"><form method="post" action="variables.do"><input type="hidden" name="method" value="deleteSegment"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<c:forEach var="p" items="definer,segmorgid"><input type="hidden" name="${p}" value="<c:out value="${param[p]}"/>"/></c:forEach><input type="hidden" name="depth" value="segment"/>
<input type="hidden" name="segmentId" value="${seg.segmentId}"/><input type="hidden" name="segmentUpNbr" value="${seg.lstUpdtNbr}"/><input type="hidden" name="segment" value="<c:out value="${seg.segmentAcronym}"/>"/><input type="hidden" name="segmentDesc" value="<c:out value="${seg.segmentDesc}"/>"/>
<input type="submit" value="Delete segment"/></form></c:if>
<p><a href="variables.do?method=listSegments&amp;definer=<c:out value="${param.definer}"/>&amp;segmorgid=<c:out value="${param.segmorgid}"/>">Segments</a></p>
</body>
</html>
