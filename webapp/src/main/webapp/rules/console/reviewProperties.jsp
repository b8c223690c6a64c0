<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Where saveProperties redirects: the outcome and the way back to the properties of the type. --%>
<html>
<head><title>Properties</title></head>
<body>
<h1>Properties: <c:out value="${param.type}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="console.do?method=viewProperties&amp;type=<c:out value="${param.type}"/>&amp;dataSource=<c:out value="${param.dataSource}"/>">Properties of <c:out value="${param.type}"/></a></p>
</body>
</html>
