<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule estimates</title></head>
<body>
<h1>Rule estimates</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><a href="ruleEstimates.do?method=listRuleEstimates&amp;showAll=<c:out value="${param.showAll}"/>">Rule estimates</a> <a href="rules.do?method=listRuleFolders">Rules</a></p>
</body>
</html>
