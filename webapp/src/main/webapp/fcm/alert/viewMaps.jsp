<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Time zones</title></head>
<body>
<h1>Time zones</h1>
<jsp:useBean id="fcmServerTime" class="java.util.Date"/><jsp:setProperty name="fcmServerTime" property="time" value="${serverTime}"/>
<p>Server time <c:out value="${fcmServerTime}"/>. <a href="<c:out value="${defaultMap}"/>">Map</a></p>
</body>
</html>
