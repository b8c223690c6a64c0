<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Notifications</title></head>
<body>
<h1>Send a notification</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="notification.do">
  <input type="hidden" name="method" value="saveNotification"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <p>Text<br/><textarea name="messageText" rows="4" cols="80"></textarea></p>
  <p>User ids (comma separated) <input type="text" name="users"/></p>
  <input type="submit" value="Send"/>
</form>
<h2>Users</h2>
<ul><c:forEach var="u" items="${activeUsers}"><li><c:out value="${u.id}"/>: <c:out value="${u.username}"/></li></c:forEach></ul>
<h2>Teams</h2>
<ul><c:forEach var="t" items="${teams}"><li><c:out value="${t.name}"/></li></c:forEach></ul>
</body>
</html>
