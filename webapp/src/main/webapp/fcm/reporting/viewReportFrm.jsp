<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>reporting: viewReportFrm</title></head>
<body>
<h1>reporting: viewReportFrm</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
