<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTableContents of the case-management Spring MVC controllers (SpringViewResolver). --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The Struts page, showing the table the controller hands over as command and posting to saveTableContents.action. --%>
<c:set var="springForm" value="${command}" scope="request"/>
<jsp:include page="/fcm/incrementalLoader/viewTableContents.jsp"/>
