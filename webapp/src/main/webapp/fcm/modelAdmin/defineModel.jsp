<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Score model definition: label, model package and the message field each model result goes to. --%>
<c:set var="m" value="${not empty requestScope.modelScore ? requestScope.modelScore : sessionScope.modelScore}"/>
<html>
<head><title>Score model</title></head>
<body>
<h1>Score model <c:out value="${m.label}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="modelAdmin.do">
  <input type="hidden" name="method" value="saveModel"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${m.id}"/>
  <input type="hidden" name="lockVersion" value="${m.lockVersion}"/>
  <p>Label <input type="text" name="label" value="<c:out value='${m.label}'/>"/></p>
  <p>Model package <input type="text" name="model" value="<c:out value='${m.model}'/>"/>
    <c:forEach var="p" items="${availableModelPackages}"><c:out value="${p}"/> </c:forEach></p>
  <c:forEach var="i" begin="1" end="4">
    <p>Result <c:out value="${i}"/> <select name="scoreId_${i}"><option value="">-</option>
      <c:forEach var="f" items="${scoreFields}"><option value="${f.fieldId}" ${m.resultFieldIds[i - 1] == f.fieldId ? 'selected' : ''}><c:out value="${f.fieldName}"/></option></c:forEach>
    </select></p>
  </c:forEach>
  <input type="submit" value="Save"/>
</form>
<h2>Rules reading the model</h2>
<ul><c:forEach var="r" items="${m.scoreRules}"><li><c:out value="${r.RULE_NAME}"/> (<c:out value="${r.RULE_STATE}"/>)</li></c:forEach></ul>
<form method="post" action="modelAdmin.do">
  <input type="hidden" name="method" value="deleteModel"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${m.id}"/>
  <input type="hidden" name="label" value="<c:out value='${m.label}'/>"/>
  <input type="submit" value="Delete"/>
</form>
<p><a href="modelAdmin.do?method=listNodes">Score models</a></p>
</body>
</html>
