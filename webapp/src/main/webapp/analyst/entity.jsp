<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmEntity of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmEntity</title></head>
<body>
<h1>fcmEntity</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
