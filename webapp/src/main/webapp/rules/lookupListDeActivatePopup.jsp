<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListDeActivatePopup</title></head>
<body>
<h1>lookupListDeActivatePopup</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
