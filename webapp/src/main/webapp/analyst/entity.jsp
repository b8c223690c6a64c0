<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- View fcmEntity of the case-management Spring MVC controllers: an alert (the alert controller also sets
     enableAlertUpdate) or an entity, shown as the Struts pages of the same data show them. --%>
<c:choose>
<c:when test="${not empty requestScope.enableAlertUpdate}"><jsp:include page="/fcm/alert/success.jsp"/></c:when>
<c:otherwise><jsp:include page="/fcm/entity/success.jsp"/></c:otherwise>
</c:choose>
