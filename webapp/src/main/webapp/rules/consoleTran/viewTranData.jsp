<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>consoleTran: viewTranData</title></head>
<body>
<c:set var="tran" value="${pageContext.request.contextPath}/consoleTran.do"/>
<c:set var="dataFile" value="${empty requestScope.dataType ? param.dataFile : requestScope.dataType}"/>
<h1>Transactions of <c:out value="${dataFile}"/></h1>
<c:if test="${not empty param.errorMessage}"><p class="error"><c:out value="${param.errorMessage}"/></p></c:if>
<c:if test="${not empty param.confirmationMessage}"><p class="confirmation"><c:out value="${param.confirmationMessage}"/></p></c:if>
<c:if test="${not empty requestScope.errorMessage}"><p class="error"><c:out value="${requestScope.errorMessage}"/></p></c:if>
<p>Transactions <c:out value="${requestScope.start}"/> to <c:out value="${requestScope.end}"/>
  <c:if test="${empty requestScope.queue}">of <c:out value="${requestScope.size}"/></c:if>
  <c:if test="${not empty requestScope.queue}">on queue <c:out value="${requestScope.queue}"/></c:if>;
  data queue <c:out value="${requestScope.dataQueue}"/>
  <c:if test="${requestScope.hasMore}">| <a href="${tran}?method=listTransactions&amp;dataFile=<c:out value='${dataFile}'/>&amp;start=${requestScope.end + 1}&amp;end=${requestScope.end + requestScope.showCount}">next</a></c:if></p>
<table border="1">
  <tr><th>#</th><th>Type</th>
    <c:forEach var="col" items="${requestScope.commonCols}"><th><c:out value="${col}"/></th></c:forEach>
    <c:if test="${fn:endsWith(dataFile, 'reject')}"><th>Error</th><th>Recycled</th></c:if></tr>
  <c:forEach var="t" items="${requestScope.transactions}" varStatus="row">
    <tr><td><a href="${tran}?method=viewTransaction&amp;dataFile=<c:out value='${dataFile}'/>&amp;idList=${requestScope.start + row.index}">${requestScope.start + row.index}</a></td>
      <td><c:out value="${t.tranType}"/></td>
      <c:forEach var="col" items="${requestScope.commonCols}"><td><c:out value="${t.fieldData[fn:toLowerCase(col)]}"/></td></c:forEach>
      <c:if test="${t.rejectDataType}"><td><c:out value="${fn:trim(t.errorMessage)}"/></td><td><c:out value="${t.recycleCount}"/></td></c:if></tr>
  </c:forEach>
</table>
<form method="post" action="${tran}">
  <input type="hidden" name="dataFile" value="<c:out value='${dataFile}'/>"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  Rows (e.g. 1, 3-5; empty: all) <input type="text" name="rows"/><br/>
  <c:choose>
    <c:when test="${fn:endsWith(dataFile, 'reject')}">
      <button type="submit" name="method" value="recycleRejectedTransactions">Recycle</button>
      <button type="submit" name="method" value="discardRejectedTransactions">Discard</button>
    </c:when>
    <c:otherwise>
      Copy to file <input type="text" name="destFile"/> <button type="submit" name="method" value="copyTransactions">Copy</button><br/>
      Fields (name=value, ...) <input type="text" name="data"/> <button type="submit" name="method" value="updateTransactions">Update</button><br/>
      <button type="submit" name="method" value="sendTransactions">Send to <c:out value="${requestScope.dataQueue}"/></button>
    </c:otherwise>
  </c:choose>
</form>
<p><a href="${tran}?method=listDataFiles&amp;dataFile=<c:out value='${dataFile}'/>">Data files</a> | <a href="${tran}?method=listDataQueues">Queues</a></p>
</body>
</html>
