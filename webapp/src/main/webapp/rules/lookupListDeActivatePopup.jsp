<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Inactivate or delete lookup lists (deleteLookupLists reads idList, nameList, nbrList and deleteOrInactivate). --%>
<html>
<head><title>Lookup lists</title></head>
<body>
<h1>Inactivate or delete lookup lists</h1>
<form method="post" action="lookupLists.do"><input type="hidden" name="method" value="deleteLookupLists"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<c:forEach var="p" items="idList,nameList,nbrList,contentOrList"><input type="hidden" name="${p}" value="<c:out value="${param[p]}"/>"/></c:forEach>
<label><input type="radio" name="deleteOrInactivate" value="inactivate" checked/> Inactivate</label> <label><input type="radio" name="deleteOrInactivate" value="delete"/> Delete</label>
<input type="submit" value="Go"/></form>
</body>
</html>
