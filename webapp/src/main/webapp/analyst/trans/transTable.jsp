<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmEntityTransactionActivity of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmEntityTransactionActivity</title></head>
<body>
<h1>fcmEntityTransactionActivity</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
