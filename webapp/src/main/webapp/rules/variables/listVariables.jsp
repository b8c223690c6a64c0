<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>variables: listVariables</title></head>
<body>
<h1>variables: listVariables</h1>
<%@ include file="/rules/common/rulesData.jspf" %>
<form method="post" action="${pageContext.request.contextPath}/variables.do">
  method <input type="text" name="method"/> id <input type="text" name="id"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="submit" value="Submit"/>
</form>
</body>
</html>
