<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Case-management events: which events send a message to the case manager (rows keyed evt<id>, CaseMgtEventForm). --%>
<html>
<head><title>Case management events</title></head>
<body>
<h1>Case management events</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceCaseMgtEvent.do">
  <input type="hidden" name="method" value="saveCaseMgtEvents"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <table border="1">
    <tr><th>Event</th><th>Kind</th><th>Send to case manager</th><th>With the action</th><th>With the transactions</th></tr>
    <c:forEach var="e" items="${caseMgtEvents}">
      <c:set var="key" value="evt${e.id}"/>
      <tr>
        <td><input type="hidden" name="eventId(${key})" value="${e.id}"/><input type="hidden" name="version(${key})" value="${e.version}"/>
          <input type="hidden" name="eventName(${key})" value="<c:out value='${e.eventName}'/>"/><input type="hidden" name="eventType(${key})" value="${e.eventType}"/>
          <c:out value="${e.eventName}"/></td>
        <td><c:out value="${e.eventType}"/></td>
        <td><input type="checkbox" name="sendEcm(${key})" value="true" ${e.sendEcm ? 'checked' : ''}/></td>
        <td><input type="checkbox" name="sendAction(${key})" value="true" ${e.sendAction ? 'checked' : ''}/></td>
        <td><input type="checkbox" name="sendTran(${key})" value="true" ${e.sendTran ? 'checked' : ''}/></td>
      </tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
