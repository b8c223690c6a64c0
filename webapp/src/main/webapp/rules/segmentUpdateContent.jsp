<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>segmentUpdateContent</title></head>
<body>
<h1>segmentUpdateContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
