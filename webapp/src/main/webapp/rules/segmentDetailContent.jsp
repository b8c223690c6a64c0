<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>segmentDetailContent</title></head>
<body>
<h1>segmentDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
