<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmRefreshGridCache of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmRefreshGridCache</title></head>
<body>
<h1>fcmRefreshGridCache</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
