<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Deployment</title></head>
<body>
<h1>Deployment of <c:out value="${param.multiOrgNodeKey}"/> <c:out value="${deployableTargetToDisplay}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p>Folder <c:out value="${deploymentDirectory}"/></p>
<%-- the action gives the updated client segments as markup --%>
<c:if test="${not empty updatedClientSegments}"><c:out value="${updatedClientSegments}" escapeXml="false"/></c:if>
<h2>Production rules</h2><c:set var="ruleRows" value="${deployableProductionRules}"/><%@ include file="/rules/common/ruleRows.jspf" %>
<c:if test="${deployTestingRules}"><h2>Testing rules</h2><c:set var="ruleRows" value="${deployableTestingRules}"/><%@ include file="/rules/common/ruleRows.jspf" %></c:if>
<h2>Deactivated rules</h2><c:set var="ruleRows" value="${deactivatedRules}"/><%@ include file="/rules/common/ruleRows.jspf" %>
<h2>Models</h2><p>Added: <c:forEach var="m" items="${addedModels}"><c:out value="${m.name}"/> </c:forEach> Removed: <c:forEach var="m" items="${removedModels}"><c:out value="${m.name}"/> </c:forEach></p>
<form method="post" action="console.do"><input type="hidden" name="method" value="performDeployment"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="deployableTarget" value="OSE"/><input type="hidden" name="multiOrgNodeKey" value="<c:out value="${param.multiOrgNodeKey}"/>"/><input type="submit" value="Deploy"/></form>
<p><a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
