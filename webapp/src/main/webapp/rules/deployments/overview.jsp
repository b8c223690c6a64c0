<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Deployments</title></head>
<body>
<h1>Deployments</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<%-- each node: name, level, kind, label, title, ... --%>
<table border="1" id="deployments"><tr><th>Deployment</th><th>Kind</th><th>Rules of the organization</th></tr>
<c:forEach var="n" items="${nodes}"><tr><td><c:out value="${n[3]}"/></td><td><c:out value="${n[2]}"/></td>
<td><form method="get" action="deployments.do"><input type="hidden" name="method" value="showDeployment"/><input type="hidden" name="deployableTarget" value="<c:out value="${n[0]}"/>"/>
<input type="text" name="multiOrgNodeKey" value="A" size="4"/> <input type="submit" value="Show"/></form></td></tr></c:forEach>
</table>
</body>
</html>
