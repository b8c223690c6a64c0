<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: resetComplete</title></head>
<body>
<h1>ruleTester: resetComplete</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
