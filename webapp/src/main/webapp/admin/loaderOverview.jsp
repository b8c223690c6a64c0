<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTableOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Shows what the Struts page shows (the controller hands it the same updater_tables); its links open viewTableContents.action. --%>
<c:set var="springTree" value="${true}" scope="request"/>
<jsp:include page="/fcm/incrementalLoader/treeView.jsp"/>
