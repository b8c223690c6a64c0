<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListsOverviewContent</title></head>
<body>
<h1>lookupListsOverviewContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
