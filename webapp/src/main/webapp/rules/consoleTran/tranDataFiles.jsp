<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>consoleTran: tranDataFiles</title></head>
<body>
<h1>Transaction data files <c:out value="${requestScope.dataType}"/></h1>
<c:set var="tran" value="${pageContext.request.contextPath}/consoleTran.do"/>
<p><a href="${tran}?method=listDataFiles&amp;dataFile=.ags">AGS files</a>
  | <a href="${tran}?method=listDataFiles&amp;dataFile=.usc">USC files</a>
  | <a href="${tran}?method=listTransactions&amp;dataFile=reject">Rejected transactions</a>
  | <a href="${tran}?method=listDataQueues">Queues</a></p>
<ul>
  <c:forEach var="file" items="${requestScope.dataFiles}">
    <li><a href="${tran}?method=listTransactions&amp;dataFile=<c:out value='${file}'/>"><c:out value="${file}"/></a></li>
  </c:forEach>
</ul>
</body>
</html>
