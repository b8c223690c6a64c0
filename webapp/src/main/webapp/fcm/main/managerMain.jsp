<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Fraud management</title></head>
<body>
<h1>Fraud management</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${not empty sessionScope.popoutTab}"><p>Popped-out tab: <c:out value="${param.tabName}"/></p></c:if>
<ul>
<li><a href="main.do?method=viewAnalystMain">Analyst workstation</a></li>
<li><a href="strategy.do?method=list">Strategies</a> (<a href="strategy.do?method=priorityList">ranking</a>)</li>
<li><a href="queue.do?method=priorityList">Queues</a></li>
<li><a href="userAdmin.do?method=listUsers">Users and roles</a></li>
<li><a href="group.do?method=listBusinessUnits">Business units, groups and teams</a></li>
<li><a href="messaging.do?method=listMessages">Message templates</a></li>
<li><a href="modelAdmin.do?method=listNodes">Models</a></li>
<li><a href="multiOrg.do?method=listNodes">Organizations</a></li>
<li><a href="preference.do?method=viewPreferencesTree">Preferences</a></li>
<li><a href="incrementalLoader.do?method=viewLoaderTree">Incremental loader</a></li>
<li><a href="reporting.do?method=treeView">Reports</a></li>
<li><a href="monitoring.do?method=treeView">Message failures</a></li>
<li><a href="rules.do?method=listRuleFolders">Rules</a></li>
<li><a href="console.do?method=showOverview">Console</a></li>
</ul>
</body>
</html>
