<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>preference: viewDataMasking</title></head>
<body>
<h1>preference: viewDataMasking</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
