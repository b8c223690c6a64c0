<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Strategy</title></head>
<body>
<c:set var="s" value="${sessionScope.sa_strategy}"/>
<h1>Strategy <c:out value="${s.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="strategy.do"><input type="hidden" name="method" value="save"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${s.id}"/><input type="hidden" name="version" value="${s.version}"/><input type="hidden" name="oldBusinessUnit" value="${s.businessUnit}"/>
<table>
<tr><th>Name</th><td><input type="text" name="name" value="<c:out value="${s.name}"/>"/></td></tr>
<tr><th>Description</th><td><input type="text" name="description" value="<c:out value="${s.description}"/>"/></td></tr>
<tr><th>Status</th><td><select name="status"><c:forEach var="v" items="ACTIVE,INACTIVE"><option ${s.status eq v ? 'selected' : ''}>${v}</option></c:forEach></select></td></tr>
<tr><th>Type</th><td><select name="type"><c:forEach var="v" items="INB,OUT,EML,LTR,SMS"><option ${s.type eq v ? 'selected' : ''}>${v}</option></c:forEach></select></td></tr>
<tr><th>Service mode</th><td><select name="serviceMode"><c:forEach var="v" items="D,P,A"><option ${s.serviceMode eq v ? 'selected' : ''}>${v}</option></c:forEach></select> (D direct, P priority, A all)</td></tr>
<tr><th>Business unit</th><td><select name="businessUnit"><c:forEach var="bu" items="${businessUnits}"><option value="${bu.id}" ${s.businessUnit eq bu.id ? 'selected' : ''}><c:out value="${bu.name}"/></option></c:forEach></select>
 <c:if test="${not empty buTenants[s.businessUnit.toString()]}">(organization <c:out value="${buTenants[s.businessUnit.toString()].name}"/>)</c:if></td></tr>
<tr><th>Group</th><td><select name="groupId"><option value=""></option><c:forEach var="g" items="${groups}"><option value="${g.id}" ${s.groupId eq g.id ? 'selected' : ''}><c:out value="${g.name}"/></option></c:forEach></select></td></tr>
<tr><th>Grid template</th><td><select name="gridTemplate"><option value=""></option><c:forEach var="g" items="${gridTemplates}"><option value="${g.id}" ${s.gridTemplate eq g.id ? 'selected' : ''}><c:out value="${g.name}"/></option></c:forEach></select></td></tr>
<tr><th>Default call script</th><td><select name="defaultCallScript"><option value=""></option><c:forEach var="m" items="${callScripts}"><option value="${m.id}" ${s.defaultCallScript eq m.id ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach></select></td></tr>
<tr><th>Default memo</th><td><select name="defaultPredefinedMemo"><option value=""></option><c:forEach var="m" items="${predefinedMemos}"><option value="${m.id}" ${s.defaultPredefinedMemo eq m.id ? 'selected' : ''}><c:out value="${m.name}"/></option></c:forEach></select></td></tr>
<tr><th>Queues (ids, ":" between)</th><td><input type="text" name="queueIdsStr" value="<c:forEach var="q" items="${s.queues}" varStatus="st">${q.id}${st.last ? '' : ':'}</c:forEach>"/>
 <c:forEach var="q" items="${sessionScope.queues}"><br/><c:out value="${q.id}"/>: <c:out value="${q.name}"/></c:forEach></td></tr>
<tr><th>Analyst lists (ids)</th><td><input type="text" name="analystIdsStr" value="<c:forEach var="a" items="${s.analystListIds}" varStatus="st">${a}${st.last ? '' : ':'}</c:forEach>"/>
 <c:forEach var="a" items="${sessionScope.analysts}"><br/><c:out value="${a.id}"/>: <c:out value="${a.name}"/></c:forEach></td></tr>
<tr><th>Call scripts (ids)</th><td><input type="text" name="callScriptsStr" value="<c:forEach var="a" items="${assignedScripts}" varStatus="st">${a.key}${st.last ? '' : ':'}</c:forEach>"/>
 <c:forEach var="m" items="${callScripts}"><br/><c:out value="${m.id}"/>: <c:out value="${m.name}"/></c:forEach></td></tr>
<tr><th>Memos (ids)</th><td><input type="text" name="predefinedMemosStr" value="<c:forEach var="a" items="${assignedMemos}" varStatus="st">${a.key}${st.last ? '' : ':'}</c:forEach>"/>
 <c:forEach var="m" items="${predefinedMemos}"><br/><c:out value="${m.id}"/>: <c:out value="${m.name}"/></c:forEach></td></tr>
<tr><th>Users (ids)</th><td><input type="text" name="usersStr" value="<c:forEach var="a" items="${assignedUsers}" varStatus="st">${a.key}${st.last ? '' : ':'}</c:forEach>"/>
 <c:forEach var="u" items="${users}"><br/><c:out value="${u.id}"/>: <c:out value="${u.username}"/></c:forEach></td></tr>
</table>
<input type="submit" value="Save"/></form>
<%-- copy reads the strategy's analyst lists that opening this page put in the session (session "analysts") --%>
<form method="post" action="strategy.do"><input type="hidden" name="method" value="copy"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${s.id}"/><input type="hidden" name="version" value="${s.version}"/><input type="submit" value="Copy"/></form>
<p>Last changed by <c:out value="${s.lastUpdateUser}"/>, priority <c:out value="${s.priority}"/>. <a href="strategy.do?method=list">Strategies</a></p>
</body>
</html>
