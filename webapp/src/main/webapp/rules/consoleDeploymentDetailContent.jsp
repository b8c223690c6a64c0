<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shows what the same page of the Struts action shows: the controller hands it the same request attributes. --%>
<jsp:include page="/rules/console/showDeployment.jsp"/>
