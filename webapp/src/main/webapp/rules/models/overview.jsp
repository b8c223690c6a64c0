<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Models</title></head>
<body>
<h1>Model assignment</h1>
<table border="1">
  <tr><th>Key</th><th>Name</th><th>Label</th></tr>
  <c:forEach var="node" items="${requestScope.multiorgNodes}">
    <tr><td><c:out value="${node.key}"/></td>
      <td><a href="${pageContext.request.contextPath}/models.do?method=assignModels&amp;id=${node.id}"><c:out value="${node.name}"/></a></td>
      <td><c:out value="${node.label}"/></td></tr>
  </c:forEach>
</table>
</body>
</html>
