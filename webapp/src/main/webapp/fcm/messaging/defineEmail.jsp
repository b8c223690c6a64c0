<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Message template: Email</title></head>
<body>
<h1>Email</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="messaging.do">
  <input type="hidden" name="method" value="saveEmail"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${message.id}"/>
  <input type="hidden" name="version" value="${message.version}"/>
  <input type="hidden" name="typeCode" value="${message.typeCode}"/>
  <input type="hidden" name="locale" value="${message.locale}"/>
  <p>Name <input type="text" name="name" value="<c:out value='${message.name}'/>"/></p>
  <p>Business unit <select name="businessUnit"><c:forEach var="bu" items="${businessUnits}"><option value="${bu.id}" ${bu.id == message.businessUnit ? 'selected' : ''}><c:out value="${bu.name}"/></option></c:forEach></select></p>
  <p>Host key <input type="text" name="hostKey" value="<c:out value='${message.hostKey}'/>"/></p>
  <p>Text<br/><textarea name="text" rows="10" cols="80"><c:out value="${message.text}"/></textarea></p>
  <c:if test="${not empty variables}"><p>Variables: <c:forEach var="v" items="${variables}"><c:out value="${v.name}"/> </c:forEach></p></c:if>
  <input type="submit" value="Save"/>
</form>
<form method="post" action="messaging.do">
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="method" value="deleteEmail"/>
  <input type="hidden" name="messageId" value="${message.id}"/>
  <input type="hidden" name="messageName" value="<c:out value='${message.name}'/>"/>
  <input type="hidden" name="messageVersion" value="${message.version}"/>
  <input type="hidden" name="businessUnit" value="${message.businessUnit}"/>
  <input type="submit" value="Delete"/>
</form>
<p><a href="messaging.do?method=listMessages">All templates</a></p>
</body>
</html>
