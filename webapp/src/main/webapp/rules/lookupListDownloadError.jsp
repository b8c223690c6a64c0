<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListDownloadError</title></head>
<body>
<h1>lookupListDownloadError</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
