<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Work list</title></head>
<body>
<p id="actionStatus">Work list update: <c:out value="${actionStatus}"/></p>
<p><a href="main.do?method=viewAnalystMain">Analyst workstation</a></p>
</body>
</html>
