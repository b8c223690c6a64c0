<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Fraud management</title></head>
<body>
</body>
</html>
