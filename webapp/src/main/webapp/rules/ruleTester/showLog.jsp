<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleTester: showLog</title></head>
<body>
<h1>ruleTester: showLog</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
