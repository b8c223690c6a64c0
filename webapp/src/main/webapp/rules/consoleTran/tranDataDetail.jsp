<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>consoleTran: tranDataDetail</title></head>
<body>
<h1>Transaction <c:out value="${param.idList}"/> of <c:out value="${empty param.queue ? param.dataFile : param.queue}"/></h1>
<c:if test="${not empty requestScope.errorMessage}"><p class="error"><c:out value="${requestScope.errorMessage}"/></p></c:if>
<c:set var="t" value="${requestScope.transaction}"/>
<c:if test="${not empty t}">
  <p>Type <c:out value="${t.tranType}"/>, encoding <c:out value="${t.encoding}"/>, segments <c:out value="${t.segments}"/>
    <c:if test="${not empty t.createTimestamp}">, put <c:out value="${t.createTimestamp}"/></c:if></p>
  <c:if test="${not empty t.errorMessage}"><p>Error: <c:out value="${t.errorMessage}"/> (recycled <c:out value="${t.recycleCount}"/>)</p></c:if>
  <c:if test="${not empty t.dataError}"><p class="error"><c:out value="${t.dataError}"/></p></c:if>
  <table border="1">
    <tr><th>Field</th><th>Value</th></tr>
    <c:forEach var="name" items="${t.fieldNamesInSegOrder}">
      <tr><td><c:out value="${name}"/></td><td><c:out value="${t.fieldData[name]}"/></td></tr>
    </c:forEach>
  </table>
</c:if>
</body>
</html>
