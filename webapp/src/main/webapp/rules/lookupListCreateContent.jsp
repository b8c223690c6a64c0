<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListCreateContent</title></head>
<body>
<h1>lookupListCreateContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
