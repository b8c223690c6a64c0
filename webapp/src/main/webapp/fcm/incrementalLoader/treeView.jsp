<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Incremental loader</title></head>
<body>
<h1>Incremental loader</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="tables"><tr><th>Table</th><th>Name</th><th>Edit</th><th>Delete</th></tr>
<c:forEach var="t" items="${updater_tables}"><tr><td><a href="${empty springTree ? 'incrementalLoader.do?method=viewTableContents&amp;' : 'viewTableContents.action?'}id=${t.id}&amp;label=<c:out value="${t.id == 2 ? t.label : t.name}"/>"><c:out value="${t.displayName}"/></a></td>
<td><c:out value="${t.name}"/></td><td><c:out value="${t.allowEdit eq '1' ? 'yes' : 'no'}"/></td><td><c:out value="${t.allowDelete eq '1' ? 'yes' : 'no'}"/></td></tr></c:forEach>
</table>
</body>
</html>
