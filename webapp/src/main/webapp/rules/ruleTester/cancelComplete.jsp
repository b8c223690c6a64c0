<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: cancelComplete</title></head>
<body>
<h1>ruleTester: cancelComplete</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
