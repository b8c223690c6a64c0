<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Lookup lists</title></head>
<body>
<h1>Lookup lists (<c:out value="${contentOrList eq 'list' ? 'active' : 'inactive'}"/>)</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="d" items="${errorDetails}"><p class="error"><c:out value="${d}"/></p></c:forEach>
<c:if test="${not empty contentLocation}"><p>Content files in <c:out value="${contentLocation}"/></p></c:if>
<%@ include file="/rules/lookupLists/lookupListRows.jspf" %>
<p><a href="lookupLists.do?method=listLookupListFolders">Lookup lists</a></p>
</body>
</html>
