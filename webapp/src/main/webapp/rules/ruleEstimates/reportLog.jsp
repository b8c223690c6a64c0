<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Estimate log</title></head>
<body>
<h1>Log of estimate <c:out value="${estimateId}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p><c:forEach begin="1" end="${empty logCount ? 1 : logCount}" var="n"><a href="ruleEstimates.do?method=viewLog&amp;estimateId=<c:out value="${estimateId}"/>&amp;logNum=${n}">Log <c:out value="${n}"/></a> </c:forEach></p>
<pre id="sasLog"><c:out value="${sasLog}"/></pre>
</body>
</html>
