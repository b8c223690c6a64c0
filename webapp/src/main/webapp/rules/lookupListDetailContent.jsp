<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListDetailContent</title></head>
<body>
<h1>lookupListDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
