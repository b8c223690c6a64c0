<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Where the rules actions redirect after a change: the outcome (confirmation key, error text and details in
     the parameters) and the way back to the folder. --%>
<html>
<head><title>Rules</title></head>
<body>
<h1>Rules</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:set var="folder" value="${empty param.workflow ? 'Coding' : param.workflow}"/>
<c:choose>
<c:when test="${not empty param.baseRuleId}"><p><a href="rules.do?method=getRuleVersions&amp;baseRuleId=<c:out value="${param.baseRuleId}"/>">Versions of the rule</a></p></c:when>
<c:when test="${param.prioritizeRules eq 'yes'}"><p><a href="rules.do?method=listRules&amp;prioritizeRules=yes&amp;lastRulePriorityTabView=<c:out value="${param.lastRulePriorityTabView}"/>">Rule priorities</a></p></c:when>
<c:otherwise><p><a href="rules.do?method=listRules&amp;workflow=<c:out value="${folder}"/>&amp;showAll=<c:out value="${param.showAll}"/>">Rules in <c:out value="${folder}"/></a></p></c:otherwise>
</c:choose>
<p><a href="rules.do?method=listRuleFolders">Rule folders</a></p>
</body>
</html>
