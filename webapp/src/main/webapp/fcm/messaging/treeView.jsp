<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<head><title>Message templates</title></head>
<body>
<h1>Message templates</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="kind" items="CallScript,Memo,SMS,Letter,Email">
  <form method="post" action="messaging.do">
    <input type="hidden" name="method" value="create${kind}"/>
    <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
    <select name="businessUnit"><c:forEach var="bu" items="${businessUnits}"><option value="${bu.id}"><c:out value="${bu.name}"/></option></c:forEach></select>
    <input type="submit" value="New ${kind}"/>
  </form>
</c:forEach>
<c:forEach var="group" items="callScripts:CallScript:messageId,memos:Memo:messageId,smss:SMS:messageId,letters:Letter:messageId,emails:Email:messageId">
  <c:set var="parts" value="${fn:split(group, ':')}"/>
  <h2><c:out value="${parts[1]}"/></h2>
  <table border="1" id="${parts[0]}"><tr><th>Name</th><th>Type</th><th>Locale</th><th>Host key</th><th>Business unit</th><th>Last changed by</th><th></th></tr>
    <c:forEach var="m" items="${requestScope[parts[0]]}">
      <tr><td><a href="messaging.do?method=modify${parts[1]}&amp;messageId=${m.id}"><c:out value="${m.name}"/></a></td><td><c:out value="${m.typeCode}"/></td><td><c:out value="${m.locale}"/></td>
        <td><c:out value="${m.hostKey}"/></td><td><c:forEach var="bu" items="${businessUnits}"><c:if test="${bu.id eq m.businessUnit}"><c:out value="${bu.name}"/></c:if></c:forEach></td><td><c:out value="${m.lastUpdateUser}"/></td>
        <td><form method="post" action="messaging.do"><input type="hidden" name="method" value="copy${parts[1]}"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
          <input type="hidden" name="messageId" value="${m.id}"/><input type="submit" value="Copy"/></form></td></tr>
    </c:forEach>
  </table>
</c:forEach>
</body>
</html>
