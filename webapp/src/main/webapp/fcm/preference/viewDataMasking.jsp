<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Data masking types: saveDataMasking reads the rows as parallel maskingTypes, maskingOptions and versions. --%>
<html>
<head><title>Data masking</title></head>
<body>
<h1>Data masking</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceDataMasking.do"><input type="hidden" name="method" value="saveDataMasking"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<table border="1" id="dataMasking"><tr><th>Masking type</th><th>Name</th><th>Description</th><th>Option</th><th>Last changed by</th></tr>
<c:forEach var="d" items="${dataMaskingObjs}"><tr><td><c:out value="${d.maskingType}"/><input type="hidden" name="maskingTypes" value="<c:out value="${d.maskingType}"/>"/><input type="hidden" name="versions" value="${d.version}"/></td>
<td><c:out value="${d.maskingName}"/></td><td><c:out value="${d.maskingDesc}"/></td>
<td><select name="maskingOptions"><c:forEach var="o" items="${maskingOptions}"><option value="<c:out value="${o.maskingOption}"/>" ${o.maskingOption eq d.maskingOption ? 'selected' : ''}><c:out value="${o.maskingOptName}"/></option></c:forEach></select></td><td><c:out value="${d.lastUpdateUser}"/></td></tr></c:forEach>
</table>
<input type="submit" value="Save"/></form>
<p><a href="preference.do?method=viewPreferencesTree">Preferences</a></p>
</body>
</html>
