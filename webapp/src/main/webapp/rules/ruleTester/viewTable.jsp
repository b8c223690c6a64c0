<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule test results</title></head>
<body>
<h1>Results of rule <c:out value="${baseRuleId}"/> version <c:out value="${version}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="counts">
<tr><th>Transactions</th><td><c:out value="${totalTransactionCount}"/></td><th>Confirmed fraud</th><td><c:out value="${confirmFraudTransactionCount}"/></td></tr>
<tr><th>Authorization firings</th><td><c:out value="${ardFiredTransactionCount}"/> (fraud <c:out value="${ardFiredFraudTransactionCount}"/>, false <c:out value="${falseArdFiredTransactionCount}"/>, ratio <c:out value="${ardFalsePositiveTransactionRatio}"/>)</td>
<th>Queue firings</th><td><c:out value="${queFiredTransactionCount}"/> (fraud <c:out value="${queFiredFraudTransactionCount}"/>, false <c:out value="${falseQueFiredTransactionCount}"/>, ratio <c:out value="${queFalsePositiveTransactionRatio}"/>)</td></tr>
<tr><th>Referred</th><td><c:out value="${referredTransactionCount}"/></td><th>Entities</th><td><c:out value="${totalEntityCount}"/> (fraud <c:out value="${confirmFraudEntityCount}"/>, fired <c:out value="${firedEntityCount}"/>, false <c:out value="${falseFiredEntityCount}"/>, ratio <c:out value="${falsePositiveEntityRatio}"/>)</td></tr>
<tr><th>Results shown</th><td><c:out value="${resultsCount}"/></td><th>Where</th><td><c:out value="${whereClause}"/></td></tr>
</table>
</body>
</html>
