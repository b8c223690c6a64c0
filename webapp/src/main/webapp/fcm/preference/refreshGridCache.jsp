<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Grid cache</title></head>
<body>
<h1>Grid cache</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="preference.do?method=viewPreferencesTree">Preferences</a></p>
</body>
</html>
