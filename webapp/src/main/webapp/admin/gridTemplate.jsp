<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewGridTemplate of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewGridTemplate</title></head>
<body>
<h1>fcmViewGridTemplate</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
