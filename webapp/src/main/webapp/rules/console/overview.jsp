<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Console</title></head>
<body>
<h1>Console</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Deployments</h2>
<table border="1" id="deploymentPackages"><tr><th>Organization</th><th>Name</th><th>Last deployed</th><th>Additions</th><th>Updates</th><th>Deactivated</th><th>Changes</th><th></th></tr>
<c:forEach var="d" items="${deploymentPackages}" varStatus="st"><tr><td><c:out value="${d.key}"/></td><td><c:out value="${d.name}"/></td><td><c:out value="${d.lastDeploymentTimestamp}"/></td><td><c:out value="${d.additionCount}"/></td><td><c:out value="${d.updateCount}"/></td><td><c:out value="${d.deactivatedCount}"/></td><td><c:out value="${d.descriptionOfChanges}"/></td>
<td><a href="console.do?method=showDeployment&amp;deployableTarget=${st.index}&amp;multiOrgNodeKey=<c:out value="${d.key}"/>">Show</a>
<form method="post" action="console.do"><input type="hidden" name="method" value="performDeployment"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/><input type="hidden" name="deployableTarget" value="OSE"/><input type="hidden" name="multiOrgNodeKey" value="<c:out value="${d.key}"/>"/><input type="submit" value="Deploy"/></form></td></tr></c:forEach>
</table>
<%@ include file="/rules/console/servers.jspf" %>
<h2>Recordings</h2>
<ul id="recordings"><c:forEach var="r" items="${recordings}"><li><a href="consoleActivity.do?method=playRecording&amp;type=<c:out value="${r}"/>"><c:out value="${r}"/></a></li></c:forEach></ul>
<p><a href="console.do?method=pingServers">Check the servers</a> <a href="console.do?method=viewProperties&amp;type=Rules">Properties</a> <a href="deployments.do?method=listDeployments">Deployments</a></p>
</body>
</html>
