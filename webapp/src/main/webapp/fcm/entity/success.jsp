<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- An entity (displayEntity) with its contact, parent, organization and blocks. --%>
<c:set var="e" value="${displayEntity}"/>
<html>
<head><title>Entity</title></head>
<body>
<h1><c:out value="${e.entityType.name}"/> <c:out value="${e.entityID}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="entity">
<tr><th>Contact</th><td><c:out value="${e.contactType.name}"/> <c:out value="${e.contactID}"/></td></tr>
<tr><th>Parent</th><td><c:out value="${e.parentEntityType.name}"/> <c:out value="${e.parentEntityID}"/></td></tr>
<tr><th>Organization</th><td><c:out value="${e.orgNodeName}"/> (<c:out value="${e.tenantOrgNodeName}"/>)</td></tr>
<c:set var="b" value="${e.systemBlock1}"/><tr><th>System block 1</th><td><c:if test="${not empty b.code}"><c:out value="${b.code}"/> <c:out value="${b.label}"/><c:if test="${not empty b.expirationDateTime}">, until <c:out value="${b.expirationDateTime}"/></c:if></c:if></td></tr>
<c:set var="b" value="${e.systemBlock2}"/><tr><th>System block 2</th><td><c:if test="${not empty b.code}"><c:out value="${b.code}"/> <c:out value="${b.label}"/><c:if test="${not empty b.expirationDateTime}">, until <c:out value="${b.expirationDateTime}"/></c:if></c:if></td></tr>
<c:set var="b" value="${e.transactionBlock}"/><tr><th>Transaction block</th><td><c:if test="${not empty b.code}"><c:out value="${b.code}"/> <c:out value="${b.label}"/><c:if test="${not empty b.expirationDateTime}">, until <c:out value="${b.expirationDateTime}"/></c:if></c:if></td></tr>
</table>
<%@ include file="/fcm/entity/transactionsLink.jspf" %>
<c:if test="${not empty e and not empty sessionScope['com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache']}">
<form method="post" action="main.do"><input type="hidden" name="method" value="addToWorkList"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="dataKey" value="<fcm:sensitiveDataKey entity="${e}"/>"/><input type="submit" value="Add to the work list"/></form></c:if>
<p><a href="main.do?method=viewAnalystMain&amp;keepSearchResults=true">Analyst workstation</a></p>
</body>
</html>
