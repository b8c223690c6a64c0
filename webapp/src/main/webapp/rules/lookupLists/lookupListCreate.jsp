<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A new lookup list: createLookupList reads name, desc, listType, then inds and columns (rule lists) or the analyst
     key column, additional keys (field ids; an empty value fails to parse, so a multiple select that sends none when none is chosen) and expiry days (analyst lists). --%>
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
<c:set var="fieldOptions"><c:forEach var="s" items="${segments}"><optgroup label="<c:out value="${s.key}"/>"><c:forEach var="f" items="${s.value}"><option value="${f.key}"><c:out value="${f.value}"/></option></c:forEach></optgroup></c:forEach></c:set>
<p>Key field (character fields by segment) <select name="analystKeyColumn">${fieldOptions}</select> additional key (optional) <select name="additionalKeys" multiple="multiple" size="3">${fieldOptions}</select>
expiry days <input type="text" name="analystExpireDays" value="0"/></p>
</c:when><c:otherwise>
<p>Indicators <input type="text" name="inds"/> columns <input type="text" name="columns"/></p>
</c:otherwise></c:choose>
<input type="submit" value="Create"/></form>
<c:if test="${listType ne 'ANALYST'}"><%-- a new contents file for the folder (its name is then the list's indicators); the service reads the multipart body itself (part fileToUpload) --%>
<form method="post" enctype="multipart/form-data" action="lookupLists.do?method=uploadNewLookupListContentsFile&amp;listType=<c:out value="${listType}"/>&amp;contentOrList=<c:out value="${contentOrList}"/>&amp;__sfmrt=${sessionScope.CSRF_TOKEN}">
New contents file <input type="file" name="fileToUpload"/> <input type="submit" value="Upload"/></form></c:if>
<c:if test="${not empty fileList}"><h2>Content files</h2><ul><c:forEach var="f" items="${fileList}"><li><c:out value="${f}"/><c:if test="${not empty badFileMap[f]}"> (<c:out value="${badFileMap[f]}"/>)</c:if><c:if test="${not empty registeredFileMap[f]}"> registered as <c:out value="${registeredFileMap[f]}"/></c:if></li></c:forEach></ul></c:if>
<p><a href="lookupLists.do?method=listLookupListFolders">Lookup lists</a></p>
</body>
</html>
