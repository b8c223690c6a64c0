<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Download a lookup list's contents as a file of the chosen type (downloadContentFile). --%>
<html>
<head><title>Download contents</title></head>
<body>
<h1>Download contents of lookup list <c:out value="${param.lookupListId}"/></h1>
<form method="get" action="lookupLists.do"><input type="hidden" name="method" value="downloadContentFile"/><input type="hidden" name="lookupListId" value="<c:out value="${param.lookupListId}"/>"/>
<input type="hidden" name="inds" value="<c:out value="${param.inds}"/>"/><select name="fileType"><option>csv</option><option>txt</option></select> <input type="submit" value="Download"/></form>
</body>
</html>
