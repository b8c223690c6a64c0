<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmRulesFired of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmRulesFired</title></head>
<body>
<h1>fcmRulesFired</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
