<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Lookup list</title></head>
<body>
<c:set var="l" value="${listInfo}"/>
<h1>Lookup list <c:out value="${l.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<table border="1" id="lookupList"><tr><th>Id</th><td><c:out value="${l.id}"/></td></tr><tr><th>Type</th><td><c:out value="${l.type}"/></td></tr><tr><th>State</th><td><c:out value="${l.state}"/></td></tr>
<tr><th>Rows</th><td><c:out value="${l.totalRows}"/></td></tr><tr><th>Business unit</th><td><c:out value="${l.businessUnitName}"/></td></tr><tr><th>Created</th><td><c:out value="${l.createUser}"/> <c:out value="${l.createTimestamp}"/></td></tr></table>
<h2>Columns</h2>
<table border="1" id="columns"><tr><th>Name</th><th>Type</th><th>Usage</th><th>Size</th><th>Format</th></tr>
<c:forEach var="col" items="${l.columns}"><tr><td><c:out value="${col.name}"/></td><td><c:out value="${col.dataType}"/></td><td><c:out value="${col.usage}"/></td><td><c:out value="${col.byteSize}"/></td><td><c:out value="${col.sasFormat}"/></td></tr></c:forEach></table>
<form method="post" action="lookupLists.do"><input type="hidden" name="method" value="updateLookupListDefinition"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="lookupListId" value="${l.id}"/><input type="hidden" name="lookupListUpNbr" value="${l.lstupdtNbr}"/><input type="hidden" name="inds" value="<c:out value="${l.inds}"/>"/><input type="hidden" name="contentOrList" value="<c:out value="${contentOrList}"/>"/>
Name <input type="text" name="name" value="<c:out value="${l.name}"/>"/> Description <input type="text" name="desc" value="<c:out value="${l.desc}"/>"/>
Analyst expiry days <input type="text" name="analystExpireDays" value="<c:out value="${l.expirationDays}"/>"/> <input type="submit" value="Save"/></form>
<%-- new contents: the service reads the multipart body itself (part fileToUpload), so the other values go in the address --%>
<form method="post" enctype="multipart/form-data" action="lookupLists.do?method=uploadExistingLookupListContentsFile&amp;lookupListId=${l.id}&amp;contentOrList=<c:out value="${contentOrList}"/>&amp;__sfmrt=${sessionScope.CSRF_TOKEN}">
Contents file (<c:out value="${l.inds}"/>) <input type="file" name="fileToUpload"/> <input type="submit" value="Upload"/></form>
<%-- the contents page (showLookupListContents) reads the list by its contents source, its typed columns and its type --%>
<c:url var="contentsUrl" value="lookupLists.do"><c:param name="method" value="showLookupListContents"/><c:param name="inds" value="${l.inds}"/><c:param name="columns" value="${l.typedColumns}"/><c:param name="listType" value="${l.type}"/><c:param name="contentOrList" value="${contentOrList}"/></c:url>
<p><a href="<c:out value="${contentsUrl}"/>">Contents</a> <a href="lookupLists.do?method=listLookupLists&amp;contentOrList=<c:out value="${contentOrList}"/>">Lookup lists</a></p>
</body>
</html>
