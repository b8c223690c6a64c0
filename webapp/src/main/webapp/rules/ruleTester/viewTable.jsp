<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: viewTable</title></head>
<body>
<h1>ruleTester: viewTable</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
