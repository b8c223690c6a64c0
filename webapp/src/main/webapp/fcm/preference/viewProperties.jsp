<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Properties of a type: saveProperties reads the rows as parallel name, value, editable, type, subtype and version. --%>
<html>
<head><title>Properties</title></head>
<body>
<h1>Properties: <c:out value="${propertyType}"/> <c:out value="${propertySubTypeLabel}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceProperty.do"><input type="hidden" name="method" value="saveProperties"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="propertyType" value="<c:out value="${propertyType}"/>"/><input type="hidden" name="propertySubType" value="<c:out value="${propertySubType}"/>"/>
<input type="hidden" name="propertySubTypeLabel" value="<c:out value="${propertySubTypeLabel}"/>"/><input type="hidden" name="isSubTypeNode" value="${isSubTypeNode}"/>
<table border="1" id="properties"><tr><th>Property</th><th>Name</th><th>Value</th><th>Description</th><th>Last changed</th></tr>
<c:forEach var="p" items="${properties}"><tr><td><c:out value="${p.label}"/></td><td><c:out value="${p.name}"/></td>
<td><input type="hidden" name="name" value="<c:out value="${p.name}"/>"/><input type="hidden" name="editable" value="${p.editable}"/><input type="hidden" name="type" value="<c:out value="${p.type}"/>"/><input type="hidden" name="subtype" value="<c:out value="${p.subType}"/>"/><input type="hidden" name="version" value="${p.version}"/>
<input type="text" name="value" value="<c:out value="${p.value}"/>" ${p.editable ? '' : 'readonly'}/></td><td><c:out value="${p.description}"/></td><td><c:out value="${p.lastUpdateUser}"/> <c:out value="${p.lastUpdateTimestamp}"/></td></tr></c:forEach>
</table>
<input type="submit" value="Save"/></form>
<p><a href="preference.do?method=viewPreferencesTree">Preferences</a></p>
</body>
</html>
