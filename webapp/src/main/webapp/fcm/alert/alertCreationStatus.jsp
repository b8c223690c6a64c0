<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The alert created (or the open alert found) on the entity of a transaction (alert.do createAlertFromTransaction). --%>
<html>
<head><title>Alert from a transaction</title></head>
<body>
<h1>Alert from a transaction</h1>
<c:choose>
  <c:when test="${not empty errMsg}"><p class="error"><c:out value="${errMsg}"/></p></c:when>
  <c:otherwise><p>Alert <a href="alert.do?method=view&amp;alert=${newAlert.id}">${newAlert.id}</a> on <c:out value="${newAlert.alertType}"/>
    <c:out value="${newAlert.entityID}"/>, checked out to <c:out value="${newAlert.checkoutUser}"/><c:if test="${isSameContact}"> (the contact of the alert worked)</c:if>.</p></c:otherwise>
</c:choose>
</body>
</html>
