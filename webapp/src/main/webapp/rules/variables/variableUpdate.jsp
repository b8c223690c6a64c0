<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A new or changed variable: saveVariable reads the variable's fields under the names below. --%>
<html>
<head><title>Variable</title></head>
<body>
<c:set var="v" value="${variableInfo}"/>
<h1>Variable <c:out value="${v.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="variables.do"><input type="hidden" name="method" value="saveVariable"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<c:forEach var="p" items="definer,activity,segment,depth,segmorgid"><input type="hidden" name="${p}" value="<c:out value="${param[p]}"/>"/></c:forEach>
<input type="hidden" name="variableId" value="${v.segmentFieldId}"/><input type="hidden" name="variableUpNbr" value="${v.lstUpdtNbr}"/><input type="hidden" name="segmentId" value="${v.segmentId}"/>
<input type="hidden" name="segmentAcronym" value="<c:out value="${v.segmentAcronym}"/>"/><input type="hidden" name="segmentDesc" value="<c:out value="${v.segmentDesc}"/>"/>
<input type="hidden" name="segmentPrefixChar" value="<c:out value="${v.segmentPrefixChar}"/>"/><input type="hidden" name="segmentIdVersion" value="<c:out value="${v.segmentIdVersion}"/>"/>
<input type="hidden" name="createTimestamp" value="${empty v.createTimestampUtcMillis ? 0 : v.createTimestampUtcMillis}"/><input type="hidden" name="lstUpdtTimestamp" value="${empty v.lstUpdtTimestampUtcMillis ? 0 : v.lstUpdtTimestampUtcMillis}"/>
<input type="hidden" name="createUser" value="<c:out value="${v.createUser}"/>"/><input type="hidden" name="lstUpdtUser" value="<c:out value="${v.lstUpdtUser}"/>"/>
<input type="hidden" name="testUseCount" value="${v.testUseCount}"/><input type="hidden" name="prodUseCount" value="${v.prodUseCount}"/><input type="hidden" name="repCount" value="1"/>
<table>
<tr><th>Name</th><td><input type="text" name="fieldName" value="<c:out value="${v.fieldName}"/>"/></td></tr>
<tr><th>Business name</th><td><input type="text" name="businessName" value="<c:out value="${v.fieldBusinessName}"/>"/></td></tr>
<tr><th>Description</th><td><input type="text" name="variableDesc" value="<c:out value="${v.desc}"/>"/></td></tr>
<tr><th>Type</th><td><input type="text" name="variableType" value="<c:out value="${v.variableType}"/>"/></td></tr>
<tr><th>Length</th><td><input type="text" name="fieldLength" value="${v.fieldLength}"/></td></tr>
<tr><th>Position</th><td><input type="text" name="startingPosition" value="${v.fieldStartingPos}"/></td></tr>
<tr><th>Initial value</th><td><input type="text" name="variableInitial" value="<c:out value="${v.initialValue}"/>"/></td></tr>
<tr><th>Masking</th><td><select name="maskingType"><option value=""></option><c:forEach var="m" items="${dataMaskingObjs}"><option value="<c:out value="${m.maskingType}"/>" ${m.maskingType eq v.maskingType ? 'selected' : ''}><c:out value="${m.maskingName}"/></option></c:forEach></select></td></tr>
<tr><th>Data pop</th><td><input type="text" name="dataPopValue" value="<c:out value="${v.dataPopValue}"/>"/></td></tr>
</table>
<input type="submit" value="Save"/></form>
</body>
</html>
