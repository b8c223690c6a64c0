<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule estimates</title></head>
<body>
<h1>Rule estimates</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${not empty param.promptForPath}"><p id="promptForPath"><c:out value="${param.promptForPath}"/></p></c:if>
<c:if test="${not empty sessionScope.estimationParameters}">
<form method="post" action="ruleEstimates.do"><input type="hidden" name="method" value="createEstimate"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="confirmedSlowPath" value="true"/><input type="hidden" name="showAll" value="<c:out value="${param.showAll}"/>"/>
Estimate <c:out value="${sessionScope.estimationParameters.name}"/> (rules <c:out value="${sessionScope.estimationParameters.ruleIds}"/>) <input type="submit" value="Run the estimate"/></form>
</c:if>
<p><a href="ruleEstimates.do?method=listRuleEstimates&amp;showAll=<c:out value="${param.showAll}"/>">Rule estimates</a> <a href="rules.do?method=listRuleFolders">Rules</a></p>
</body>
</html>
