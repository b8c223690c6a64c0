<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Strategies</title></head>
<body>
<h1>Strategies</h1>
<%@ include file="/fcm/main/strategyList.jspf" %>
</body>
</html>
