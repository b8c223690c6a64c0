<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystMarkingStatus of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystMarkingStatus</title></head>
<body>
<h1>fcmAnalystMarkingStatus</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
