<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Organization</title></head>
<body>
<c:set var="n" value="${multiorgNode}"/>
<h1>Organization <c:out value="${n.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="multiOrg.do"><input type="hidden" name="method" value="saveNode"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${n.id}"/><input type="hidden" name="version" value="${n.version}"/><input type="hidden" name="parentId" value="${n.parentId}"/><input type="hidden" name="tenantMultiOrgId" value="${n.tenantMultiOrgId}"/>
<table>
<tr><th>Key</th><td><input type="text" name="key" value="<c:out value="${n.key}"/>"/></td></tr>
<tr><th>Name</th><td><input type="text" name="name" value="<c:out value="${n.name}"/>"/></td></tr>
<tr><th>Label</th><td><input type="text" name="label" value="<c:out value="${n.label}"/>"/></td></tr>
<tr><th>Challenger split field</th><td><select name="challengerSplitFieldId"><option value="0"></option><c:forEach var="f" items="${challengerSplitFields}"><option value="${f.id}"><c:out value="${f.name}"/></option></c:forEach></select></td></tr>
</table>
<input type="submit" value="Save"/></form>
<c:if test="${not empty models}">
<%-- the node's models are assigned by the model assignment action (models.do), which reads these fields --%>
<h2>Models</h2>
<form method="post" action="models.do"><input type="hidden" name="method" value="saveModelAssignment"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="multiorgNodeId" value="${n.id}"/><input type="hidden" name="lockVersion" value="${n.version}"/>
<table>
<%-- the node's stored assignment: models of type CHP (champion) and CHL (challenger) --%>
<c:forEach var="a" items="${n.models}"><c:if test="${a.modelType eq 'CHP'}"><c:set var="championId" value="${a.model.id}"/></c:if><c:if test="${a.modelType eq 'CHL'}"><c:set var="challengerId" value="${a.model.id}"/></c:if></c:forEach>
<tr><th>Champion model</th><td><select name="championModelId"><option value=""></option><c:forEach var="m" items="${models}"><option value="${m.id}" ${m.id eq championId ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach></select></td></tr>
<tr><th>Challenger model</th><td><select name="challengerModelId"><option value=""></option><c:forEach var="m" items="${models}"><option value="${m.id}" ${m.id eq challengerId ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach></select></td></tr>
<tr><th>Challenger %</th><td><input type="text" name="challengerPercentage" value="${n.challengerPercentage}"/></td></tr>
</table>
<input type="submit" value="Save models"/></form></c:if>
<p><a href="multiOrg.do?method=listNodes">Organizations</a></p>
</body>
</html>
