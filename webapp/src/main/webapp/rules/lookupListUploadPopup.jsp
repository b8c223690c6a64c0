<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListUploadPopup</title></head>
<body>
<h1>lookupListUploadPopup</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
