<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmTableContents of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmTableContents</title></head>
<body>
<h1>fcmTableContents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
