<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Variable</title></head>
<body>
<c:set var="v" value="${variableInfo}"/>
<h1>Variable <c:out value="${v.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="variable"><tr><th>Variable</th><th>Business name</th><th>Description</th><th>Type</th><th>Length</th><th>Position</th><th>Initial value</th><th>Segment</th><th>Rules (testing / production)</th><th>Changed</th><th>Id (update number)</th></tr>
<%@ include file="/rules/variables/variableRows.jspf" %></table>
<p id="components">Components (those of its key fields' segments) <c:forEach var="comp" items="${v.components}"><c:out value="${comp.componentType}"/> <c:out value="${comp.componentValue}"/> (<c:out value="${comp.componentValueName}"/>) </c:forEach></p>
<p>Masking <c:out value="${v.maskingType}"/>, data pop <c:out value="${v.dataPopValue}"/>, format <c:out value="${v.sasFormat}"/>.
<a href="variables.do?method=editVariable&amp;variableId=${v.segmentFieldId}&amp;definer=<c:out value="${param.definer}"/>&amp;segmorgid=<c:out value="${param.segmorgid}"/>&amp;segment=<c:out value="${v.segmentAcronym}"/>&amp;depth=<c:out value="${param.depth}"/>">Edit</a></p>
</body>
</html>
