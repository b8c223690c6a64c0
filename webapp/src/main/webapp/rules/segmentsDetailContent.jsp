<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>segmentsDetailContent</title></head>
<body>
<h1>segmentsDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
