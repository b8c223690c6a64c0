<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>consolePlaybackDetailContent</title></head>
<body>
<h1>consolePlaybackDetailContent</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
