<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Request the approval of rules: processStateTransition reads idList, lockVersionList, workflow, destWorkflow,
     emailList, userNotes and fromEmailAddress. --%>
<html>
<head><title>Request approval</title></head>
<body>
<h1>Request approval</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="rules.do"><input type="hidden" name="method" value="processStateTransition"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="idList" value="<c:out value="${param.idList}"/>"/><input type="hidden" name="lockVersionList" value="<c:out value="${param.lockVersionList}"/>"/>
<input type="hidden" name="workflow" value="<c:out value="${param.workflow}"/>"/><input type="hidden" name="destWorkflow" value="<c:out value="${param.destWorkflow}"/>"/>
<p>Send to <c:forEach var="u" items="${ruleWriters}"><label><input type="checkbox" name="emailList" value="<c:out value="${u.emailAddress}"/>"/> <c:out value="${u.username}"/> (<c:out value="${u.emailAddress}"/>)</label> </c:forEach></p>
<p>From <input type="text" name="fromEmailAddress"/> notes <input type="text" name="userNotes"/></p>
<input type="submit" value="Request"/></form>
</body>
</html>
