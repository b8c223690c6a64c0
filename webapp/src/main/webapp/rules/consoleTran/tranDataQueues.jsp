<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>consoleTran: tranDataQueues</title></head>
<body>
<c:set var="tran" value="${pageContext.request.contextPath}/consoleTran.do"/>
<h1>Transaction queues</h1>
<c:if test="${not empty requestScope.errorMessage}"><p class="error"><c:out value="${requestScope.errorMessage}"/></p></c:if>
<ul>
  <li><a href="${tran}?method=browseMessages&amp;queue=<c:out value='${requestScope.agsQueue}'/>"><c:out value="${requestScope.agsQueue}"/></a></li>
  <li><a href="${tran}?method=browseMessages&amp;queue=<c:out value='${requestScope.safQueue}'/>"><c:out value="${requestScope.safQueue}"/></a></li>
  <li><a href="${tran}?method=browseMessages&amp;queue=<c:out value='${requestScope.rejectQueue}'/>"><c:out value="${requestScope.rejectQueue}"/></a>
    (<a href="${tran}?method=listTransactions&amp;dataFile=reject">recycle or discard</a>)</li>
</ul>
<c:if test="${not empty requestScope.queue}">
  <h2>Messages <c:out value="${requestScope.start}"/> to <c:out value="${requestScope.end}"/> on <c:out value="${requestScope.queue}"/></h2>
  <table border="1">
    <tr><th>#</th><th>Type</th><th>Correlation id</th><th>Put</th>
      <c:forEach var="col" items="${requestScope.commonCols}"><th><c:out value="${col}"/></th></c:forEach></tr>
    <c:forEach var="t" items="${requestScope.transactions}" varStatus="row">
      <tr><td><a href="${tran}?method=viewQueueTransaction&amp;queue=<c:out value='${requestScope.queue}'/>&amp;idList=${requestScope.start + row.index}">${requestScope.start + row.index}</a></td>
        <td><c:out value="${t.tranType}"/></td><td><c:out value="${t.cidBytes == null ? '' : t.cid}"/></td><td><c:out value="${t.createTimestamp}"/></td>
        <c:forEach var="col" items="${requestScope.commonCols}"><td><c:out value="${t.fieldData[fn:toLowerCase(col)]}"/></td></c:forEach></tr>
    </c:forEach>
  </table>
</c:if>
</body>
</html>
