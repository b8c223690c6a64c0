<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Deployment</title></head>
<body>
<h1>Deployment <c:out value="${deployableTarget}"/> of <c:out value="${param.multiOrgNodeKey}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p>Folder <c:out value="${deploymentDirectory}"/></p>
<h2>Production rules</h2><c:set var="ruleRows" value="${deployableProductionRules}"/><%@ include file="/rules/common/ruleRows.jspf" %>
<c:if test="${deployTestingRules}"><h2>Testing rules</h2><c:set var="ruleRows" value="${deployableTestingRules}"/><%@ include file="/rules/common/ruleRows.jspf" %></c:if>
<h2>Deactivated rules</h2><c:set var="ruleRows" value="${deactivatedRules}"/><%@ include file="/rules/common/ruleRows.jspf" %>
<p><a href="deployments.do?method=listDeployments">Deployments</a></p>
</body>
</html>
