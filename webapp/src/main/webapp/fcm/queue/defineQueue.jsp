<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Queue definition: the queue of the session (qa_queue) and the settings of each call result it
     offers; a call result is offered when its box is ticked (QueueForm rows keyed qcr<result id>). --%>
<c:set var="q" value="${sessionScope.qa_queue}"/>
<html>
<head><title>Queue</title></head>
<body>
<h1>Queue <c:out value="${q.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<%-- a call-result setting is taken as enabled when its field is sent at all: empty ones are not sent --%>
<form method="post" action="queue.do" onsubmit="for (var i = 0; i < this.elements.length; i++) { var e = this.elements[i]; if (e.type == 'text' &amp;&amp; e.name.indexOf('(') > 0 &amp;&amp; e.value == '') e.disabled = true; }">
  <input type="hidden" name="method" value="save"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${q.id}"/>
  <input type="hidden" name="version" value="${q.version}"/>
  <p>Name <input type="text" name="name" value="<c:out value='${q.name}'/>"/></p>
  <p>Description <input type="text" name="description" value="<c:out value='${q.description}'/>"/></p>
  <p>Status <select name="status">
    <c:forEach var="s" items="ACTIVE,INACTIVE"><option value="${s}" ${q.status == s ? 'selected' : ''}>${s}</option></c:forEach></select></p>
  <%-- the Spring controller (modifyQueue.action) hands the alert fields a queue may be ordered by --%>
  <p>Sort field <c:choose><c:when test="${not empty alertSortFields}"><select name="sortField"><c:forEach var="s" items="${alertSortFields}">
    <option value="<c:out value='${s.code}'/>" ${s.code eq q.sortField ? 'selected' : ''}><c:out value="${s.description}"/></option></c:forEach></select></c:when>
    <c:otherwise><input type="text" name="sortField" value="<c:out value='${q.sortField}'/>"/></c:otherwise></c:choose>
    order <select name="sortOrder"><c:forEach var="s" items="ASC,DESC"><option value="${s}" ${q.sortOrder == s ? 'selected' : ''}>${s}</option></c:forEach></select></p>
  <p>Call hours from <input type="text" name="callLowerBound" value="${q.callLowerBound}" size="2"/>
    to <input type="text" name="callUpperBound" value="${q.callUpperBound}" size="2"/></p>
  <p>Close new alerts after (days) <input type="text" name="autoCloseNewAlert" value="${q.autoCloseNewAlert}" size="3"/></p>
  <%-- each flag is sent as true or false: a ticked box comes before its hidden false --%>
  <p><label><input type="checkbox" name="stickyQueue" value="true" ${q.stickyQueue ? 'checked' : ''}/> Sticky queue</label><input type="hidden" name="stickyQueue" value="false"/>
    <label><input type="checkbox" name="callSuperseded" value="true" ${q.callSuperseded ? 'checked' : ''}/> Call superseded</label><input type="hidden" name="callSuperseded" value="false"/>
    <label><input type="checkbox" name="routeAlertsInboundAllowed" value="true" ${q.routeAlertsInboundAllowed ? 'checked' : ''}/> Route alerts inbound</label><input type="hidden" name="routeAlertsInboundAllowed" value="false"/>
    <label><input type="checkbox" name="disableForceCheckout" value="true" ${q.disableForceCheckout ? 'checked' : ''}/> No forced checkout</label><input type="hidden" name="disableForceCheckout" value="false"/>
    <input type="hidden" name="inbound" value="${q.inbound}"/><input type="hidden" name="productionRulesAccepted" value="${q.productionRulesAccepted}"/></p>
  <h2>Call results</h2>
  <table border="1">
    <tr><th>Offered</th><th>Call result</th><th>Order</th><th>Close after (days)</th><th>Wake up</th><th>Minutes</th><th>Amount</th>
      <th>Fraud types</th><th>System blocks</th><th>Transaction blocks</th></tr>
    <c:forEach var="r" items="${qa_callResults}">
      <c:set var="key" value="qcr${r.id}"/>
      <c:set var="rs" value="${initQueueCallResultSettings_Map[key]}"/>
      <tr>
        <td><input type="checkbox" name="callResultId(${key})" value="${r.id}" ${not empty rs ? 'checked' : ''}/>
          <input type="hidden" name="callResultName(${key})" value="<c:out value='${r.callResult}'/>"/></td>
        <td><c:out value="${r.callResult}"/></td>
        <td><input type="text" name="callResultSortOrder(${key})" value="${not empty rs ? rs.sortOrder : r.id}" size="2"/></td>
        <td><input type="text" name="autoClose(${key})" value="${not empty rs ? rs.autoClose : 0}" size="3"/></td>
        <td><select name="time(${key})"><option value="-1">-</option>
          <option value="0" ${rs.immediatelyEnabled ? 'selected' : ''}>Immediately</option>
          <option value="1" ${rs.minutesEnabled ? 'selected' : ''}>After minutes</option>
          <option value="2" ${rs.nextDayEnabled ? 'selected' : ''}>Next day</option>
          <option value="3" ${rs.timestampEnabled ? 'selected' : ''}>At a time</option></select></td>
        <td><input type="text" name="minutesValue(${key})" value="${rs.minutes}" size="3"/><input type="hidden" name="minutesUnit(${key})" value="min"/></td>
        <td><input type="text" name="amountValue(${key})" value="${rs.amountEnabled ? rs.amount : ''}" size="6"/></td>
        <td><c:set var="codes" value=""/><c:forEach var="f" items="${rs.fraudTypes}" varStatus="st"><c:set var="codes" value="${codes}${st.first ? '' : ','}${f}"/></c:forEach>
          <input type="text" name="fraudTypes(${key})" value="${codes}" size="8"/></td>
        <td><c:set var="codes" value=""/><c:forEach var="b" items="${rs.systemBlocks}" varStatus="st"><c:set var="codes" value="${codes}${st.first ? '' : ','}${b.blockCode}"/></c:forEach>
          <input type="text" name="systemBlocks(${key})" value="${codes}" size="8"/></td>
        <td><c:set var="codes" value=""/><c:forEach var="b" items="${rs.transactionBlocks}" varStatus="st"><c:set var="codes" value="${codes}${st.first ? '' : ','}${b.blockCode}"/></c:forEach>
          <input type="text" name="transactionBlocks(${key})" value="${codes}" size="8"/></td>
      </tr>
    </c:forEach>
  </table>
  <p>Fraud types: <c:forEach var="f" items="${fraudTypes}"><c:out value="${f.code}"/> (<c:out value="${f.description}"/>) </c:forEach><br/>
    System blocks: <c:forEach var="b" items="${systemBlocks}"><c:out value="${b.blockCode}"/> </c:forEach>
    Transaction blocks: <c:forEach var="b" items="${transactionBlocks}"><c:out value="${b.blockCode}"/> </c:forEach><c:if test="${not empty SICCodes}"><br/>
    SIC codes: <c:forEach var="s" items="${SICCodes}"><c:out value="${s.code}"/> (<c:out value="${s.description}"/>) </c:forEach></c:if></p>
  <input type="submit" value="Save"/>
</form>
<c:if test="${isEligibleForDeletion}">
<form method="post" action="queue.do">
  <input type="hidden" name="method" value="delete"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${q.id}"/>
  <input type="hidden" name="version" value="${q.version}"/>
  <input type="submit" value="Delete"/>
</form>
</c:if>
<p><a href="strategy.do?method=list">Strategies</a></p>
</body>
</html>
