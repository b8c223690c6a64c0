<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Download failed</title></head>
<body>
<h1>Download failed</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="lookupLists.do?method=listLookupListFolders">Lookup lists</a></p>
</body>
</html>
