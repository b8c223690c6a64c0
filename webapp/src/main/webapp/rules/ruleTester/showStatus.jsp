<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rule test</title></head>
<body>
<h1>Rule test of rule <c:out value="${baseRuleId}"/> version <c:out value="${version}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="status"><tr><th>Request</th><td><c:out value="${action}"/></td></tr><tr><th>Status</th><td><c:out value="${processStatus}"/></td></tr>
<tr><th>Process</th><td><c:out value="${pid}"/></td></tr><tr><th>Return code</th><td><c:out value="${rc}"/></td></tr></table>
<p><a href="ruleTester.do?action=requestStatus&amp;baseRuleId=<c:out value="${baseRuleId}"/>&amp;version=<c:out value="${version}"/>">Status</a>
 <a href="ruleTester.do?action=cancelProcess&amp;baseRuleId=<c:out value="${baseRuleId}"/>&amp;version=<c:out value="${version}"/>">Cancel</a>
 <a href="ruleTester.do?action=resetConnection">Reset the connection</a></p>
</body>
</html>
