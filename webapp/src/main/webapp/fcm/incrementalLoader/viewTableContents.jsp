<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The rows of a loader table (the form's gridContents) under its columns. saveContents reads one Mode per row
     (Add, Edit or Delete; rows left empty are skipped) and, per column, the row's value under the column's name
     (name_SELECT for a list column). --%>
<%-- the Struts action's form bean, or the table the Spring controller hands over (admin/contentLoader.jsp sets springForm) --%>
<c:set var="f" value="${empty springForm ? fcmIncrementalLoaderForm : springForm}"/>
<%-- the country columns (no bean method) and the country row's properties --%>
<c:set var="countryProps" value="${{'NUMERIC_CODE':'numericCode','2BYTE_CODE':'twoByteCode','3BYTE_CODE':'threeByteCode','LOV_DESC':'lovDesc','LOV_LOCALE':'lovLocale','NUMERIC_TYPE':'numericType','2BYTE_TYPE':'twoByteType','3BYTE_TYPE':'threeByteType','PREV_LOV_DESC':'prevLovDesc','PREV_LOV_LOCALE':'prevLovLocale'}}"/>
<html>
<head><title>Incremental loader</title></head>
<body>
<h1><c:out value="${f.displayLabel}" default="${f.label}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:forEach var="e" items="${errorDetails}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<%-- the postal and enumeration lists show the rows of one code (the action reads code) --%>
<c:if test="${not empty f.codes}"><form method="get" action="${empty springForm ? 'incrementalLoader.do' : 'viewTableContents.action'}"><input type="hidden" name="method" value="viewTableContents"/>
<input type="hidden" name="id" value="${f.gridId}"/><input type="hidden" name="label" value="<c:out value="${f.label}"/>"/>
<select name="code"><c:forEach var="c" items="${f.codes}"><option value="<c:out value="${c}"/>" ${c eq f.selectedCode ? 'selected' : ''}><c:out value="${c}"/></option></c:forEach></select> <input type="submit" value="Show"/></form></c:if>
<form method="post" action="${empty springForm ? 'incrementalLoader.do' : 'saveTableContents.action'}"><input type="hidden" name="method" value="saveContents"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<input type="hidden" name="id" value="${f.gridId}"/><input type="hidden" name="label" value="<c:out value="${f.label}"/>"/>
<table border="1" id="rows"><tr><th>Change</th><c:forEach var="col" items="${columns}"><c:if test="${col.visible ne '0'}"><th><c:out value="${col.displayName}"/></th></c:if></c:forEach></tr>
<c:forEach var="row" items="${f.gridContents}"><tr><td><select name="Mode"><option value=""></option><c:if test="${f.allowEdit ne '0'}"><option>Edit</option></c:if><c:if test="${f.allowDelete eq '1' or f.allowDelete eq 'true'}"><option>Delete</option></c:if></select></td>
<c:forEach var="col" items="${columns}"><c:set var="bm" value="${fn:toLowerCase(fn:substring(col.beanMethod, 0, 1))}${fn:substring(col.beanMethod, 1, fn:length(col.beanMethod))}"/>
<c:set var="v" value="${empty bm ? row[countryProps[col.name]] : row[bm]}"/>
<c:choose><c:when test="${col.displayType eq 'SELECT'}"><td${col.visible eq '0' ? ' hidden' : ''}><select name="${col.name}_SELECT"><c:forEach var="o" items="${requestScope[col.name.concat('_VALS')]}"><option value="<c:out value="${o.codeValue}"/>" ${o.codeValue eq v ? 'selected' : ''}><c:out value="${o.code}"/></option></c:forEach></select></td></c:when>
<c:otherwise><td${col.visible eq '0' ? ' hidden' : ''}><input type="text" name="${col.name}" value="<c:out value="${v}"/>"/></td></c:otherwise></c:choose></c:forEach></tr></c:forEach>
<tr><td><select name="Mode"><option value=""></option><option>Add</option></select></td>
<c:forEach var="col" items="${columns}"><c:choose><c:when test="${col.displayType eq 'SELECT'}"><td${col.visible eq '0' ? ' hidden' : ''}><select name="${col.name}_SELECT"><c:forEach var="o" items="${requestScope[col.name.concat('_VALS')]}"><option value="<c:out value="${o.codeValue}"/>"><c:out value="${o.code}"/></option></c:forEach></select></td></c:when>
<c:otherwise><td${col.visible eq '0' ? ' hidden' : ''}><input type="text" name="${col.name}"/></td></c:otherwise></c:choose></c:forEach></tr>
</table>
<p><c:out value="${f.row_size}"/> rows. One kind of change (add, edit or delete) per save.</p>
<input type="submit" value="Save"/></form>
<p><a href="${empty springForm ? 'incrementalLoader.do?method=viewLoaderTree' : 'listTableTree.action'}">Tables</a></p>
</body>
</html>
