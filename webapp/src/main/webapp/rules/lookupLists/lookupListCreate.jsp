<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A new lookup list: createLookupList reads name, desc, listType, then inds and columns (rule lists) or the analyst
     key column, additional keys and expiry days (analyst lists). --%>
<html>
<head><title>New lookup list</title></head>
<body>
<h1>New <c:out value="${listType}"/> lookup list</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="d" items="${errorDetails}"><p class="error"><c:out value="${d}"/></p></c:forEach>
<form method="post" action="lookupLists.do"><input type="hidden" name="method" value="createLookupList"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="listType" value="<c:out value="${listType}"/>"/><input type="hidden" name="contentOrList" value="<c:out value="${contentOrList}"/>"/>
<p>Name <input type="text" name="name"/> Description <input type="text" name="desc"/></p>
<c:choose><c:when test="${listType eq 'ANALYST'}">
<p>Key column <input type="text" name="analystKeyColumn"/> additional keys <input type="text" name="additionalKeys"/> expiry days <input type="text" name="analystExpireDays" value="0"/></p>
</c:when><c:otherwise>
<p>Indicators <input type="text" name="inds"/> columns <input type="text" name="columns"/></p>
</c:otherwise></c:choose>
<input type="submit" value="Create"/></form>
<c:if test="${not empty fileList}"><h2>Content files</h2><ul><c:forEach var="f" items="${fileList}"><li><c:out value="${f}"/><c:if test="${not empty badFileMap[f]}"> (<c:out value="${badFileMap[f]}"/>)</c:if><c:if test="${not empty registeredFileMap[f]}"> registered as <c:out value="${registeredFileMap[f]}"/></c:if></li></c:forEach></ul></c:if>
<c:if test="${not empty segments}"><p>Segments: <c:forEach var="s" items="${segments}"><c:out value="${s.key}"/> </c:forEach></p></c:if>
<p><a href="lookupLists.do?method=listLookupListFolders">Lookup lists</a></p>
</body>
</html>
