<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Variables</title></head>
<body>
<h1>Variables of <c:out value="${segmentInfo.segmentAcronym}" default="${param.segment}"/> <c:out value="${tenantMultiOrgLabel}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="variables"><tr><th>Variable</th><th>Business name</th><th>Description</th><th>Type</th><th>Length</th><th>Position</th><th>Initial value</th><th>Segment</th><th>Rules (testing / production)</th><th>Changed</th><th>Id (update number)</th></tr>
<c:forEach var="v" items="${variables}"><%@ include file="/rules/variables/variableRows.jspf" %></c:forEach></table>
<form method="post" action="variables.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<%-- the segment the action names (a segment just saved from the template V## is named by its own acronym), else the request's --%>
<c:forEach var="p" items="definer,activity,segment,depth,segmorgid"><input type="hidden" name="${p}" value="<c:out value="${p eq 'segment' and not empty requestScope.segment ? requestScope.segment : param[p]}"/>"/></c:forEach>
Ids <input type="text" name="idList"/> update numbers <input type="text" name="nbrList"/> names <input type="text" name="nameList"/>
<button name="method" value="deleteVariables">Delete</button> <button name="method" value="exportVariables">Export</button> <button name="method" value="addVariable">New variable</button></form>
<c:if test="${not empty segmentInfo and param.definer ne 'system'}"><p><a href="variables.do?method=editSegment&amp;definer=<c:out value="${param.definer}"/>&amp;segmorgid=<c:out value="${param.segmorgid}"/>&amp;segmentName=<c:out value="${segmentInfo.segmentAcronym}"/>">Edit segment</a></p></c:if>
<p><a href="variables.do?method=listSegments&amp;definer=<c:out value="${param.definer}"/>&amp;segmorgid=<c:out value="${param.segmorgid}"/>">Segments</a></p>
</body>
</html>
