<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystStrategyList of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystStrategyList</title></head>
<body>
<h1>fcmAnalystStrategyList</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
