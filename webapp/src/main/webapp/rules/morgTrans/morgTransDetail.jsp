<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>morgTrans: morgTransDetail</title></head>
<body>
<h1>Multi-org transactions</h1>
<p>Each cell lists the indicators 0 transaction inclusion, 1 card, 2 account, 3 customer, 4 extra with their state
(asserted on the node or inherited from its parent).</p>
<c:set var="tranLabelMap" value="${requestScope.selectorMaps.tranLabelMap}"/>
<%-- the latest save time to whole seconds (yyyy-MM-dd HH:mm:ss): after a save the request attribute holds the posted (older) one --%>
<c:set var="maxMorgTranTimeStamp" value="${fn:substringBefore(requestScope.selectorMaps.maxMorgTranTimeStamp, '.')}"/>
<table border="1">
  <tr><th>Id</th><th>Key</th><th>Name</th>
    <c:forEach var="tid" items="${requestScope.tranIdsByName}"><th><c:out value="${tranLabelMap[tid]}"/> (<c:out value="${tid}"/>)</th></c:forEach>
  </tr>
  <c:forEach var="node" items="${requestScope.multiOrgNodes}">
    <tr><td><c:out value="${node.id}"/></td><td><c:out value="${node.key}"/></td><td><c:out value="${node.name}"/></td>
      <c:forEach var="tid" items="${requestScope.tranIdsByName}">
        <td><c:forEach var="state" items="${requestScope.cascade[fn:trim(node.key)][tid]}" varStatus="s"><c:out value="${s.index}"/>: <c:out value="${state}"/><br/></c:forEach></td>
      </c:forEach>
    </tr>
  </c:forEach>
</table>
<form method="post" action="${pageContext.request.contextPath}/morgTrans.do">
  <input type="hidden" name="method" value="updateMorgTrans"/>
  <input type="hidden" name="maxMorgTranTimeStamp" value="${maxMorgTranTimeStamp}"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  Changes, comma-separated <i>multi-org id</i>:<i>transaction id</i>:<i>indicator</i>:<i>state</i>
  (state assertedEnabled, assertedDisabled or inherited):
  <input type="text" name="morgTranUpdates" size="60"/>
  <input type="submit" value="Save"/>
</form>
<p>Last saved <c:out value="${maxMorgTranTimeStamp}"/></p>
</body>
</html>
