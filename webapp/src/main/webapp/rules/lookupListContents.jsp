<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListContents</title></head>
<body>
<h1>lookupListContents</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
