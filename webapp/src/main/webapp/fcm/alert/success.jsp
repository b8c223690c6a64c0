<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>alert: success</title></head>
<body>
<h1>alert: success</h1>
<%@ include file="/fcm/entity/transactionsLink.jspf" %>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
