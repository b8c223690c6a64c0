<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewCallResults of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewCallResults</title></head>
<body>
<h1>fcmViewCallResults</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
