<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Lookup lists</title></head>
<body>
<h1>Lookup lists</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul><li><a href="lookupLists.do?method=listLookupLists&amp;contentOrList=list">Active lists</a></li><li><a href="lookupLists.do?method=listLookupLists&amp;contentOrList=content">Inactive lists</a></li></ul>
<form method="get" action="lookupLists.do"><input type="hidden" name="method" value="newLookupList"/><select name="listType"><option>RULEONLY</option><option>ANALYST</option></select> <input type="submit" value="New list"/></form>
</body>
</html>
