<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: success</title></head>
<body>
<h1>ruleTester: success</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
