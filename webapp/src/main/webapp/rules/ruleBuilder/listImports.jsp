<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ruleBuilder: listImports</title></head>
<body>
<h1>ruleBuilder: listImports</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
