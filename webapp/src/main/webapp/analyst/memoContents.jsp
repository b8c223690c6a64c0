<%@ page contentType="text/html; charset=UTF-8" %>
<%-- View fcmMemoContents of the case-management Spring MVC controllers (SpringViewResolver). --%>
<html>
<head><title>fcmMemoContents</title></head>
<body>
<h1>fcmMemoContents</h1>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
