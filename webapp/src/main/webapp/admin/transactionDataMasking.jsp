<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmViewTransactionDataMasking of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmViewTransactionDataMasking</title></head>
<body>
<h1>fcmViewTransactionDataMasking</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
