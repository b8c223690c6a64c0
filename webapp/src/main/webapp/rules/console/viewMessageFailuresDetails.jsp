<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Failed messages</title></head>
<body>
<h1>Failed <c:out value="${type}"/> messages (<c:out value="${total}"/>)</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="e" items="${errorDetails}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<form method="post" action="console.do">
  <input type="hidden" name="method" value="resubmitMessage"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="type" value="${type}"/>
  <table border="1">
    <tr><th></th><th>Failure</th><th>Message</th><th>Alert</th><th>Error</th><th>Time</th></tr>
    <c:forEach var="f" items="${messageFailures}">
      <tr><td><input type="checkbox" name="messageIDs" value="${f.messageFailureID}"/></td>
        <td><c:out value="${f.messageFailureID}"/></td><td><c:out value="${f.messageID}"/></td><td><c:out value="${f.alertID}"/></td>
        <td><c:out value="${f.errorCode}"/> <c:out value="${f.errorMessage}"/></td><td><c:out value="${f.failureTimestamp}"/></td></tr>
    </c:forEach>
  </table>
  <button type="submit" name="messageAction" value="resubmit">Resubmit</button>
  <button type="submit" name="messageAction" value="ignore">Ignore</button>
</form>
</body>
</html>
