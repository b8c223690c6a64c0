<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Alert type definition (AlertTypeForm); an alert type that alerts or users hold keeps its letter and key field. --%>
<c:set var="t" value="${alertTypeCfg}"/>
<html>
<head><title>Alert type</title></head>
<body>
<h1>Alert type <c:out value="${t.alertType}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceAlertType.do">
  <input type="hidden" name="method" value="saveAlertTypeCfg"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="previousAlertType" value="${t.alertType}"/>
  <input type="hidden" name="isAssignedAlertType" value="${isAssignedAlertType}"/>
  <input type="hidden" name="version" value="${t.version}"/>
  <input type="hidden" name="contactType" value="${t.contactType}"/>
  <input type="hidden" name="tranViewAlertType" value="${t.tranViewAlertType}"/>
  <input type="hidden" name="parentAlertType" value="${t.parentAlertType}"/>
  <input type="hidden" name="alertTypeName" value="<c:out value='${t.alertTypeName}'/>"/>
  <p>Letter <c:choose>
    <c:when test="${isAssignedAlertType}"><input type="hidden" name="alertType" value="${t.alertType}"/><c:out value="${t.alertType}"/></c:when>
    <c:otherwise><select name="alertType"><c:forEach var="a" items="${availAlertTypes}"><option ${a.alertType == t.alertType ? 'selected' : ''}>${a.alertType}</option></c:forEach></select></c:otherwise>
  </c:choose></p>
  <p>Label <input type="text" name="alertTypeLabel" value="<c:out value='${t.alertTypeLabel}'/>"/></p>
  <p>Key field <select name="keyfieldId" ${isAssignedAlertType ? 'disabled' : ''}><c:forEach var="f" items="${keyFieldList}"><option value="${f.id}" ${f.id == t.keyfieldId ? 'selected' : ''}><c:out value="${f.name}"/></option></c:forEach></select></p>
  <p>Shortest local search <input type="text" name="localSearchMinLen" value="${t.localSearchMinLen}" size="3"/>
    shortest real-time fetch <input type="text" name="realTimeFetchMinLen" value="${t.realTimeFetchMinLen}" size="3"/></p>
  <p><label><input type="checkbox" name="tranMarkable" value="true" ${t.tranMarkable ? 'checked' : ''}/> Transactions can be marked</label>
    <label><input type="checkbox" name="expirationTimestamp" value="true" ${t.expirationTimestamp ? 'checked' : ''}/> Alerts expire</label></p>
  <input type="submit" value="Save"/>
</form>
<c:if test="${not isAssignedAlertType}">
<form method="post" action="preference.do">
  <input type="hidden" name="method" value="deleteAlertType"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="alertType" value="${t.alertType}"/>
  <input type="submit" value="Delete"/>
</form>
</c:if>
<p><a href="preference.do?method=viewPreferencesTree">Preferences</a></p>
</body>
</html>
