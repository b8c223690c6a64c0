<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>No access</title></head>
<body>
<p id="nologin">Your user has no access to this application.</p>
</body>
</html>
