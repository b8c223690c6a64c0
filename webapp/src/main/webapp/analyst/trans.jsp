<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmEntityTransactions of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmEntityTransactions</title></head>
<body>
<h1>fcmEntityTransactions</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
