<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>lookupListFileTypePopup</title></head>
<body>
<h1>lookupListFileTypePopup</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
</body>
</html>
