<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: showStatus</title></head>
<body>
<h1>ruleTester: showStatus</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
