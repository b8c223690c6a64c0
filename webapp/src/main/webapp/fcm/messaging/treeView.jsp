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
  <ul>
    <c:forEach var="m" items="${requestScope[parts[0]]}">
      <li><a href="messaging.do?method=modify${parts[1]}&amp;messageId=${m.id}"><c:out value="${m.name}"/></a></li>
    </c:forEach>
  </ul>
</c:forEach>
</body>
</html>
