<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmAnalystWorkItemList of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmAnalystWorkItemList</title></head>
<body>
<h1>fcmAnalystWorkItemList</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
