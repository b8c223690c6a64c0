<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Queue ranking: each queue's new priority goes as newQueuePriority(<queue id>) = "priority:version". --%>
<html>
<head><title>Queue priorities</title></head>
<body>
<h1>Queue priorities</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="queue.do">
  <input type="hidden" name="method" value="rank"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <table border="1">
    <tr><th>Queue</th><th>Status</th><th>Priority</th></tr>
    <c:forEach var="q" items="${qa_queues}">
      <tr><td><c:out value="${q.name}"/></td><td><c:out value="${q.status}"/></td>
        <td><input type="text" size="3" value="${q.priority}"
             onchange="this.nextSibling.value = this.value + ':${q.version}'"/><input type="hidden" name="newQueuePriority(${q.id})" value="${q.priority}:${q.version}"/></td></tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
