<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Lookup list contents</title></head>
<body>
<c:set var="l" value="${listInfo}"/>
<h1>Contents of <c:out value="${l.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="d" items="${errorDetails}"><p class="error"><c:out value="${d}"/></p></c:forEach>
<p>Rows from <c:out value="${l.firstRow}"/>, <c:out value="${shownCount}"/> shown of <c:out value="${l.totalRows}"/> (<c:out value="${rowCount}"/> a page).</p>
<table border="1" id="contents"><tr><c:forEach var="col" items="${l.columns}"><th><c:out value="${col.name}"/></th></c:forEach></tr>
<%-- each row: its values by upper-case column name --%>
<c:forEach var="row" items="${l.contents}"><tr><c:forEach var="col" items="${l.columns}"><td><c:out value="${row[fn:toUpperCase(col.name)]}"/></td></c:forEach></tr></c:forEach></table>
<p><a href="lookupLists.do?method=viewLookupList&amp;lookupListId=${l.id}&amp;contentOrList=<c:out value="${contentOrList}"/>">Lookup list</a></p>
</body>
</html>
