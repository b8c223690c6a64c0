<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewProperties of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewProperties</title></head>
<body>
<h1>fcmViewProperties</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
