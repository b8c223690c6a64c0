<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Preferences: the grid templates (create, view, copy, delete), then the other preference data of the request. --%>
<html>
<head><title>preference: treeView</title></head>
<body>
<h1>preference: treeView</h1>
<h2>Grid templates</h2>
<table border="1">
  <tr><th>Template</th><th>Type</th><th></th></tr>
  <c:forEach var="g" items="${gridTemplates}">
    <tr><td><a href="preference.do?method=viewGridTemplate&amp;id=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.type}"/></td>
      <td><form method="post" action="preference.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="id" value="${g.id}"/>
        <button name="method" value="copy">Copy</button> <button name="method" value="delete">Delete</button></form></td></tr>
  </c:forEach>
  <c:forEach var="g" items="${systemTemplates}">
    <tr><td><a href="preference.do?method=viewGridTemplate&amp;id=${g.id}"><c:out value="${g.name}"/></a></td><td><c:out value="${g.type}"/></td><td></td></tr>
  </c:forEach>
</table>
<form method="post" action="preference.do"><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><button name="method" value="create">New grid template</button></form>
<p><a href="preference.do?method=viewTransactionDataMasking">Transaction field display options</a> |
  <a href="preference.do?method=refreshGridCache">Refresh grid cache</a></p>
<%@ include file="/fcm/common/fcmData.jspf" %>
</body>
</html>
