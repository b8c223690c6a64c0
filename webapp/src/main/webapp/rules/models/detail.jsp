<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Model assignment</title></head>
<body>
<h1>Model assignment</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="node" value="${requestScope.multiorgNode}"/>
<p>Multi-org node <c:out value="${node.key}"/> <c:out value="${node.name}"/> (<c:out value="${node.label}"/>), version <c:out value="${node.lockVersion}"/></p>
<p><a href="models.do?method=listModels">All nodes</a></p>
<form method="post" action="${pageContext.request.contextPath}/models.do">
  <input type="hidden" name="method" value="saveModelAssignment"/>
  <input type="hidden" name="multiorgNodeId" value="${node.id}"/>
  <input type="hidden" name="lockVersion" value="${node.lockVersion}"/>
  Champion <select name="championModelId"><option value=""></option>
    <c:forEach var="m" items="${requestScope.models}"><option value="${m.id}" ${m.id eq requestScope.championModelId ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach>
  </select>
  Challenger <select name="challengerModelId"><option value=""></option>
    <c:forEach var="m" items="${requestScope.models}"><option value="${m.id}" ${m.id eq requestScope.challengerModelId ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach>
  </select>
  Challenger percentage <input type="text" name="challengerPercentage" value="${node.challengerPercentage}"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
