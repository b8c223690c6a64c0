<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmModelOverview of the case-management Spring MVC controllers (SpringViewResolver). --%>
<%-- Shows what the same page of the Struts action shows: the controller hands it the same request attributes. --%>
<jsp:include page="/fcm/modelAdmin/treeView.jsp"/>
