<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Signed out</title></head>
<body>
<p id="loggedOut">You are signed out.</p>
<p><a href="${pageContext.request.contextPath}/login.action">Sign in again</a></p>
</body>
</html>
