<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Call results and their settings for new queues; rows keyed cr<result id> (CallResultsForm), a new
     result has id -1; deletions names the ids to delete. --%>
<html>
<head><title>Call results</title></head>
<body>
<h1>Call results</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceCallResults.do">
  <input type="hidden" name="method" value="saveCallResults"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <table border="1">
    <tr><th>Call result</th><th>Kind</th><th>Status</th><th>Order</th><th>New queues</th><th>Close after (days)</th>
      <th>System blocks</th><th>Transaction blocks</th><th>Queues</th></tr>
    <c:forEach var="r" items="${callResults}">
      <c:set var="key" value="cr${r.id}"/>
      <tr>
        <td><input type="hidden" name="callResultId(${key})" value="${r.id}"/><input type="hidden" name="version(${key})" value="${r.version}"/>
          <input type="text" name="callResultName(${key})" value="<c:out value='${r.callResult}'/>"/></td>
        <td><select name="callResultType(${key})"><c:forEach var="t" items="UNKNOWN,POSITIVE,NEGATIVE"><option ${r.type == t ? 'selected' : ''}>${t}</option></c:forEach></select></td>
        <td><input type="text" name="callResultStatus(${key})" value="${r.status}" size="8"/></td>
        <td><input type="text" name="sortOrder(${key})" value="${r.sortOrder}" size="3"/></td>
        <td><input type="checkbox" name="newQueueDefault(${key})" value="true" ${r.newQueueDefault ? 'checked' : ''}/></td>
        <td><input type="text" name="autoClose(${key})" value="${r.autoClose}" size="3"/></td>
        <td><c:set var="codes" value=""/><c:forEach var="b" items="${r.systemBlocks}" varStatus="st"><c:set var="codes" value="${codes}${st.first ? '' : ','}${b.blockCode}"/></c:forEach>
          <input type="checkbox" name="applySystemBlock(${key})" value="true" ${r.applySystemBlock ? 'checked' : ''}/><input type="text" name="systemBlocks(${key})" value="${codes}" size="8"/></td>
        <td><c:set var="codes" value=""/><c:forEach var="b" items="${r.transactionBlocks}" varStatus="st"><c:set var="codes" value="${codes}${st.first ? '' : ','}${b.blockCode}"/></c:forEach>
          <input type="checkbox" name="applyTransactionBlock(${key})" value="true" ${r.applyTransactionBlock ? 'checked' : ''}/><input type="text" name="transactionBlocks(${key})" value="${codes}" size="8"/></td>
        <td><c:forEach var="u" items="${usageCounts}"><c:if test="${u.resultId == r.id}"><c:out value="${u.queueCount}"/></c:if></c:forEach></td>
      </tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
<h2>New call result</h2>
<form method="post" action="preferenceCallResults.do">
  <input type="hidden" name="method" value="saveCallResults"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="callResultId(crnew)" value="-1"/><input type="hidden" name="version(crnew)" value="0"/>
  <input type="hidden" name="callResultStatus(crnew)" value="ACTIVE"/><input type="hidden" name="autoClose(crnew)" value="0"/>
  Name <input type="text" name="callResultName(crnew)"/>
  Kind <select name="callResultType(crnew)"><c:forEach var="t" items="UNKNOWN,POSITIVE,NEGATIVE"><option>${t}</option></c:forEach></select>
  Order <input type="text" name="sortOrder(crnew)" value="99" size="3"/>
  <label><input type="checkbox" name="newQueueDefault(crnew)" value="true"/> for new queues</label>
  <input type="submit" value="Add"/>
</form>
<h2>Delete a call result</h2>
<c:forEach var="r" items="${callResults}">
  <form method="post" action="preferenceCallResults.do" style="display:inline">
    <input type="hidden" name="method" value="saveCallResults"/>
    <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
    <input type="hidden" name="deletions" value="${r.id}"/>
    <input type="submit" value="Delete <c:out value='${r.callResult}'/>"/>
  </form>
</c:forEach>
</body>
</html>
