<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Estimate code</title></head>
<body>
<h1>Code of estimate <c:out value="${estimateId}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<pre id="sasCode"><c:out value="${sasCode}"/></pre>
</body>
</html>
