<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewCaseMgtEvents</title></head>
<body>
<h1>preference: viewCaseMgtEvents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
