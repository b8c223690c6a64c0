<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Properties</title></head>
<body>
<h1>Properties: <c:out value="${propertyType}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<%-- saveProperties reads the rows as parallel name, value, subType, subTypeLabel and version parameters --%>
<form method="post" action="console.do"><input type="hidden" name="method" value="saveProperties"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="type" value="<c:out value="${propertyType}"/>"/><input type="hidden" name="dataSource" value="<c:out value="${dataSource}"/>"/>
<table border="1" id="properties"><tr><th>Property</th><th>Name</th><th>Value</th><th>Group</th><th>Description</th><th>Last changed</th></tr>
<c:forEach var="p" items="${properties}"><tr><td><c:out value="${p.label}"/></td><td><c:out value="${p.name}"/></td>
<td><input type="hidden" name="name" value="<c:out value="${p.name}"/>"/><input type="hidden" name="subType" value="<c:out value="${p.subType}"/>"/><input type="hidden" name="subTypeLabel" value="<c:out value="${p.subTypeLabel}"/>"/><input type="hidden" name="version" value="${p.version}"/>
<input type="text" name="value" value="<c:out value="${p.value}"/>" ${p.editable ? '' : 'readonly'}/></td>
<td><c:out value="${p.subTypeLabel}"/></td><td><c:out value="${p.description}"/></td><td><c:out value="${p.lastUpdateUser}"/> <c:out value="${p.lastUpdateTimestamp}"/></td></tr></c:forEach>
</table>
<c:if test="${not empty properties}"><input type="submit" value="Save"/></c:if></form>
<p><a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
