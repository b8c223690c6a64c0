<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListsDetailContent</title></head>
<body>
<h1>lookupListsDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
