<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Preferences: the grid templates (create, view, copy, delete), the property types, the alert types and the other settings. --%>
<html>
<head><title>Preferences</title></head>
<body>
<h1>Preferences</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Grid templates</h2>
<table border="1">
  <tr><th>Template</th><th>Type</th><th></th></tr>
  <c:forEach var="g" items="${gridTemplates}">
    <tr><td><a href="preference.do?method=viewGridTemplate&amp;id=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.type}"/></td>
      <td><form method="post" action="preference.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${g.id}"/>
        <button name="method" value="copy">Copy</button> <button name="method" value="delete">Delete</button></form></td></tr>
  </c:forEach>
  <c:forEach var="g" items="${systemTemplates}">
    <tr><td><a href="preference.do?method=viewGridTemplate&amp;id=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.type}"/></td><td></td></tr>
  </c:forEach>
</table>
<form method="post" action="preference.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><button name="method" value="create">New grid template</button></form>
<p><a href="preference.do?method=viewTransactionDataMasking">Transaction field display options</a> |
  <a href="preference.do?method=refreshGridCache">Refresh grid cache</a></p>
<h2>Properties</h2>
<ul id="propertyTypes"><c:forEach var="t" items="${property_types}"><li><a href="preference.do?method=viewProperties&amp;propertyType=<c:out value="${t.type}"/>&amp;propertySubType=<c:out value="${t.subType}"/>&amp;propertySubTypeLabel=<c:out value="${t.subTypeLabel}"/>&amp;isSubTypeNode=${not empty t.subType}"><c:out value="${t.label}" default="${t.type}"/> <c:out value="${t.subTypeLabel}"/></a></li></c:forEach></ul>
<h2>Alert types</h2>
<ul id="alertTypes"><c:forEach var="a" items="${alertTypes}"><li><a href="preference.do?method=viewAlertType&amp;alertType=<c:out value="${a.alertType}"/>"><c:out value="${a.alertTypeName}"/></a> (<c:out value="${a.alertType}"/>)</li></c:forEach></ul>
<c:if test="${not empty param.newAlertType}"><p id="newAlertType">New alert type <a href="preference.do?method=viewAlertType&amp;alertType=<c:out value="${param.newAlertType}"/>"><c:out value="${param.newAlertType}"/></a>: choose its key field and save it.</p></c:if>
<form method="post" action="preference.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><button name="method" value="createAlertType">New alert type</button></form>
<p><a href="preference.do?method=viewDataMasking">Data masking</a> | <a href="preference.do?method=viewCallResultsConfig">Call results</a> | <a href="preference.do?method=viewCaseMgtEventsConfig">Case management events</a> |
  account and activity types: on a grid template's page (above)</p>
</body>
</html>
