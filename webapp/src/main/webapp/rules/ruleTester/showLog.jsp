<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule test log</title></head>
<body>
<h1>Rule test log of rule <c:out value="${logRule.baseRuleId}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="counts"><tr><th>Errors</th><td><c:out value="${errorCount}"/></td></tr><tr><th>Warnings</th><td><c:out value="${warningCount}"/></td></tr>
<tr><th>Input rows</th><td><c:out value="${inputRowCount}"/></td></tr><tr><th>Results</th><td><c:out value="${resultsCount}"/></td></tr>
<tr><th>Used variables</th><td><c:out value="${usedVariables}"/></td></tr><tr><th>Changed variables</th><td><c:out value="${changedVariables}"/></td></tr>
<tr><th>Prerequisites</th><td><c:out value="${preRequisites}"/></td></tr></table>
<ul id="errorLines"><c:forEach var="line" items="${errorLines}"><li><c:out value="${line}"/></li></c:forEach></ul>
<div id="log">${sasLog}</div>
<pre id="generatedCode"><c:out value="${generatedCode}"/></pre>
</body>
</html>
