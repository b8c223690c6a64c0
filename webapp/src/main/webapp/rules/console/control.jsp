<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Servers</title></head>
<body>
<h1>Servers</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<p>Checked from <c:out value="${start}"/> to <c:out value="${end}"/>.</p>
<%-- the responses are text with <br> line breaks (escaped here, the breaks kept) --%>
<c:if test="${not empty oseResponse}"><p id="oseResponse">${fn:replace(fn:escapeXml(oseResponse), '&lt;br&gt;', '<br>')}</p></c:if>
<c:if test="${not empty agsResponse}"><p id="agsResponse">${fn:replace(fn:escapeXml(agsResponse), '&lt;br&gt;', '<br>')}</p></c:if>
<c:if test="${not empty response}"><p id="response">${fn:replace(fn:escapeXml(response), '&lt;br&gt;', '<br>')}</p></c:if>
<c:if test="${not empty agsStats}"><c:set var="a" value="${agsStats}"/>
<h2>Alert generation server</h2>
<table border="1" id="agsStats">
<tr><th>Controller</th><td>${a.controllerActive ? 'active' : 'not active'} at <c:out value="${a.controllerHost}"/>:${a.controllerPort}</td></tr>
<tr><th>Message store and forward</th><td>${a.saferActive ? 'active' : 'not active'}</td></tr>
<tr><th>Quiescing</th><td>${a.serverQuiescing}</td></tr>
<tr><th>USC processors</th><td>${a.uscProcessors}, ${a.activeUscProcessors} active, ${a.stoppedUscProcessors} stopped, ${a.quiescedUscProcessors} quiesced</td></tr>
<tr><th>SAF processors</th><td>${a.safProcessors}, ${a.activeSafProcesssors} active, ${a.stoppedSafProcessors} stopped, ${a.quiescedSafProcessors} quiesced</td></tr>
<tr><th>Transaction writers</th><td>${a.transactionWriters}, ${a.activeTransactionWriters} active</td></tr>
<tr><th>Command processors active</th><td>${a.activeCommandProcessors}</td></tr>
<tr><th>ETL processing</th><td>${a.etlActive ? 'enabled' : 'disabled'}</td></tr>
<tr><th>Queues</th><td>USC <c:out value="${a.uscQueue}"/>, SAF <c:out value="${a.safQueue}"/>, reject <c:out value="${a.rejectQueue}"/></td></tr>
</table></c:if>
<%@ include file="/rules/console/servers.jspf" %>
<p><a href="console.do?method=pingServers">Check again</a> <a href="console.do?method=pingAgs">Alert generation server</a> <a href="console.do?method=showOverview">Console</a></p>
</body>
</html>
