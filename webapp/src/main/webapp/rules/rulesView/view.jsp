<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Rules</title></head>
<body>
<h1>Rules by business unit</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="buList"><tr><th>Business unit</th><th>Organization</th></tr>
<c:forEach var="bu" items="${sessionScope.buList}"><tr><td><a href="rules.do?method=listRuleFolders&amp;workingBuId=${bu.buId}"><c:out value="${bu.buName}"/></a></td><td><c:out value="${bu.rootMultiOrgNodeKey}"/></td></tr></c:forEach></table>
</body>
</html>
