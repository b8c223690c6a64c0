<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- An alert (the checkout manager's current alert) with its entity (displayEntity); the analyst holding it
     gets the wrap-up form, whose fields are those AlertForm reads. --%>
<c:set var="a" value="${sessionScope.checkoutManager.currentAlert}"/>
<c:set var="e" value="${displayEntity}"/>
<html>
<head><title>Alert <c:out value="${a.id}"/></title></head>
<body>
<h1>Alert <c:out value="${a.id}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="alert">
<tr><th>Status</th><td><c:out value="${a.alertStatus}"/></td><th>Type</th><td><c:out value="${a.alertType}"/></td></tr>
<tr><th>Entity</th><td><c:out value="${a.entityID}"/></td><th>Contact</th><td><c:out value="${a.contactID}"/></td></tr>
<tr><th>Queue</th><td><c:out value="${a.queue.name}"/></td><th>Strategy</th><td><c:out value="${a.strategyDescription}"/></td></tr>
<tr><th>Score</th><td><c:out value="${a.fraudScore1}"/></td><th>Rule</th><td><c:out value="${a.ruleName}"/> <c:out value="${a.alertReason}"/></td></tr>
<tr><th>Created</th><td><fmt:formatDate value="${a.creationTime}" type="both"/></td><th>Expires</th><td><fmt:formatDate value="${a.expirationTimestamp}" type="both"/></td></tr>
<tr><th>Checked out by</th><td><c:out value="${a.checkoutUser}"/></td><th>Last call result</th><td><c:out value="${a.lastCallResult}"/></td></tr>
<tr><th>Fraud type</th><td><c:out value="${a.fraudTypeCode}"/></td><th>Organization</th><td><c:out value="${a.orgNodeName}"/></td></tr>
<tr><th>Transaction amount</th><td><c:out value="${a.transactionAmt}"/></td><th>Version</th><td><c:out value="${a.version}"/></td></tr>
</table>
<c:if test="${not empty e}"><p id="entity">Entity <c:out value="${e.entityType.name}"/> <c:out value="${e.entityID}"/>, contact <c:out value="${e.contactType.name}"/> <c:out value="${e.contactID}"/>,
 parent <c:out value="${e.parentEntityType.name}"/> <c:out value="${e.parentEntityID}"/>, organization <c:out value="${e.orgNodeName}"/></p></c:if>
<c:if test="${not empty alertActivityHolderList}">
<h2>Activity</h2>
<table border="1" id="activity"><tr><th>Time</th><th>Action</th><th>Result</th><th>Queue</th><th>By</th><th>Memo</th></tr>
<c:forEach var="h" items="${alertActivityHolderList}"><c:set var="act" value="${h.activity}"/><tr><td><c:out value="${act.actionTimestamp}"/></td><td><c:out value="${act.actionType}"/></td>
<td><c:out value="${act.callResult}"/></td><td><c:out value="${act.queueID}"/></td><td><c:out value="${act.createUser}"/></td><td><c:out value="${act.memoText}"/></td></tr></c:forEach>
</table>
</c:if>
<c:if test="${not empty a and a.checkoutUser eq sessionScope.username}">
<h2>Wrap-up</h2>
<form method="post" action="alert.do" id="wrapup"><input type="hidden" name="method" value="wrapup"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="alertID" value="${a.id}"/><input type="hidden" name="alertVersion" value="${a.version}"/><input type="hidden" name="dirty" value="true"/>
<table>
<tr><th>Call result</th><td><select name="callResult"><option value=""></option><c:forEach var="r" items="${a.queue.callResultSettings}"><option><c:out value="${r.callResult}"/></option></c:forEach></select></td></tr>
<tr><th>Fraud type</th><td><select name="fraudType"><option value=""></option><c:forEach var="f" items="${fraudTypes}"><option value="<c:out value="${f.code}"/>"><c:out value="${f.description}"/></option></c:forEach></select></td></tr>
<tr><th>Memo</th><td><textarea name="memoText" rows="4" cols="60" maxlength="${memoMaxSize}"></textarea></td></tr>
<tr><th>Route to queue</th><td><select name="rerouteToQueue"><option value=""></option><c:forEach var="q" items="${routingQueues}"><option value="${q.queueId}"><c:out value="${q.queueName}"/></option></c:forEach></select></td></tr>
<tr><th>Resurface at</th><td><input type="text" name="resurfaceStr"/> (<c:out value="${sessionScope.dateTimeFormat}" default="date and time"/>)</td></tr>
<tr><th>Time zone</th><td><input type="text" name="analystTimeZone" value="UTC"/></td></tr>
<tr><th>After saving</th><td><select name="afterSaveOption"><option>STAY</option><option>CONTINUE</option><option>FINISH</option></select></td></tr>
</table>
<input type="submit" value="Save"/></form>
<p><a href="alert.do?method=viewCallScripts&amp;alert=${a.id}">Call scripts</a></p>
<form method="post" action="alert.do" id="pause"><input type="hidden" name="method" value="pause"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="alert" value="${a.id}"/><input type="submit" value="Pause"/></form>
</c:if>
<%@ include file="/fcm/entity/transactionsLink.jspf" %>
<c:if test="${not empty e and not empty sessionScope['com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache']}">
<form method="post" action="main.do"><input type="hidden" name="method" value="addToWorkList"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="dataKey" value="<fcm:sensitiveDataKey entity="${e}"/>"/><input type="hidden" name="alertId" value="${a.id}"/><input type="hidden" name="alertStatus" value="<c:out value="${a.alertStatus}"/>"/>
<input type="hidden" name="checkoutUser" value="<c:out value="${a.checkoutUser}"/>"/><input type="hidden" name="strategy" value="<c:out value="${a.strategyDescription}"/>"/><input type="hidden" name="queue" value="<c:out value="${a.queue.name}"/>"/>
<input type="submit" value="Add to the work list"/></form></c:if>
<p><a href="main.do?method=viewAnalystMain">Analyst workstation</a></p>
</body>
</html>
