<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${applicationScope.productName}"/></title></head>
<body>
<h1><c:out value="${applicationScope.productName}"/></h1>
<p id="user">Signed in as <c:out value="${sessionScope.username}"/></p>
<p id="build">Build <c:out value="${applicationScope.applicationBuildID}"/></p>
<ul>
  <li><a href="${pageContext.request.contextPath}/intro.action">Introduction</a></li>
  <li><a href="${pageContext.request.contextPath}/main.do?method=viewAppMain">Case management</a></li>
  <li><a href="${pageContext.request.contextPath}/main.do?method=viewAnalystMain">Analyst workstation</a></li>
  <li><a href="${pageContext.request.contextPath}/rules.do?method=listRuleFolders">Rules</a></li>
  <li><a href="${pageContext.request.contextPath}/console.do?method=showOverview">Console</a></li>
  <li><a href="${pageContext.request.contextPath}/rest/businessunits">Business units (REST)</a></li>
  <li><a href="${pageContext.request.contextPath}/logout.action">Sign out</a></li>
</ul>
</body>
</html>
