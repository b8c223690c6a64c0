<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewCaseMgtEvents of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewCaseMgtEvents</title></head>
<body>
<h1>fcmViewCaseMgtEvents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
