<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- View fcmExtTemplateDefinition of the Spring MVC controllers: an e-mail, letter or SMS template, shown as the Struts
     page of its kind shows it. --%>
<c:choose>
<c:when test="${message.typeCode eq 'LTR'}"><jsp:include page="/fcm/messaging/defineLetter.jsp"/></c:when>
<c:when test="${message.typeCode eq 'SMS'}"><jsp:include page="/fcm/messaging/defineSms.jsp"/></c:when>
<c:otherwise><jsp:include page="/fcm/messaging/defineEmail.jsp"/></c:otherwise>
</c:choose>
