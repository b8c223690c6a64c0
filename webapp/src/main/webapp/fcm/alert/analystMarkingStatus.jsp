<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The outcome of the request as the page's script reads it: the results as JSON (results_JSON) or the error. --%>
<html>
<head><title>Result</title></head>
<body>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${empty errorMessage and (not empty param.tranIDs or not empty param.tranID)}"><p id="confirmation">Transaction marking saved: <c:out value="${param.tranIDs}${param.tranID}"/> marked as ${param.fraudMarking eq 'true' ? 'fraud' : 'not fraud'}.</p></c:if>
<c:if test="${not empty tranID}"><p>Transaction <c:out value="${tranID}"/></p></c:if>
<pre id="results"><c:out value="${results_JSON}"/></pre>
</body>
</html>
