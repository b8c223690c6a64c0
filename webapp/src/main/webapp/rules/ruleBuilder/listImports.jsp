<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule import</title></head>
<body>
<h1>Rule import</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="importees"><tr><th>Item</th><th>Message</th></tr>
<c:forEach var="m" items="${importees}"><tr><td><c:out value="${m.name}"/></td><td><c:out value="${m.message}"/></td></tr></c:forEach></table>
<form method="post" action="ruleBuilder.do?__sfmrt=${sessionScope.CSRF_TOKEN}" enctype="multipart/form-data"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
Exported rules file <input type="file" name="importFile"/> <input type="submit" value="Import"/></form>
<p><a href="rules.do?method=listRuleFolders">Rules</a></p>
</body>
</html>
