<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A grid template: its name and day settings, the accounts and activities it shows (GridTemplateForm). --%>
<html>
<head><title>Grid template</title></head>
<body>
<h1>Grid template <c:out value="${gridTemplate.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<c:if test="${hasAssignedStrategy}"><p>Assigned to a strategy.</p></c:if>
<form method="post" action="preferenceGridTemplate.do">
  <input type="hidden" name="method" value="saveGridTemplate"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${gridTemplate.id}"/><input type="hidden" name="gridTemplateId" value="${gridTemplate.id}"/>
  <input type="hidden" name="version" value="${gridTemplate.version}"/><input type="hidden" name="type" value="${gridTemplate.type}"/>
  <p>Name <input name="name" value="<c:out value='${gridTemplate.name}'/>"/> Description <input name="description" value="<c:out value='${gridTemplate.description}'/>"/>
    Look-back days <input name="lookBackDays" value="${gridTemplate.lookBackDays}" size="4"/> History days <input name="historyDays" value="${gridTemplate.historyDays}" size="4"/></p>
  <table border="1">
    <tr><th>Account / activity</th><th>Shown</th><th>Order</th></tr>
    <c:forEach var="a" items="${gridTemplate.accountTypes}">
      <tr><td><a href="preference.do?method=viewAccountType&amp;gridTemplateId=${gridTemplate.id}&amp;accountTypeId=${a.id}"><c:out value="${a.name}"/></a>
          <input type="hidden" name="gridAccountVersion(${a.id})" value="${a.gridConfigVersion}"/></td>
        <td><select name="gridAccountSelected(${a.id})"><option value="true" ${a.selected ? 'selected' : ''}>yes</option><option value="false" ${a.selected ? '' : 'selected'}>no</option></select></td>
        <td><input name="gridAccountOrder(${a.id})" value="${a.order}" size="3"/></td></tr>
      <c:forEach var="t" items="${a.transactionActivityTypes}">
        <tr><td>&nbsp;&nbsp;<a href="preference.do?method=viewActivityType&amp;gridTemplateId=${gridTemplate.id}&amp;accountTypeId=${a.id}&amp;activityTypeId=${t.id}"><c:out value="${t.name}"/></a> (<c:out value="${t.acronym}"/>)
            <input type="hidden" name="activityVersion(${t.id})" value="${t.gridConfigVersion}"/><input type="hidden" name="activityAccountTypeId(${t.id})" value="${a.id}"/></td>
          <td><select name="activitySelected(${t.id})"><option value="true" ${t.selected ? 'selected' : ''}>yes</option><option value="false" ${t.selected ? '' : 'selected'}>no</option></select></td>
          <td><input name="activityOrder(${t.id})" value="${t.order}" size="3"/></td></tr>
      </c:forEach>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
