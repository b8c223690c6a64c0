<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmRankStrategies of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmRankStrategies</title></head>
<body>
<h1>fcmRankStrategies</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
