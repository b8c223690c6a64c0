<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- New contents for a lookup list: a file posted to uploadExistingLookupListContentsFile, which reads the
     multipart body itself (part fileToUpload); the list id goes in the address. --%>
<html>
<head><title>Upload contents</title></head>
<body>
<h1>Upload contents of lookup list <c:out value="${param.lookupListId}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="lookupLists.do?method=uploadExistingLookupListContentsFile&amp;lookupListId=<c:out value="${param.lookupListId}"/>&amp;__sfmrt=${sessionScope.CSRF_TOKEN}" enctype="multipart/form-data">
<input type="file" name="fileToUpload"/> <input type="submit" value="Upload"/></form>
</body>
</html>
