<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- An account type of a grid template: its name and the activities the template shows of it (GridTemplateForm). --%>
<html>
<head><title>Account type</title></head>
<body>
<h1>Account type <c:out value="${accountType.name}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceGridTemplate.do">
  <input type="hidden" name="method" value="saveAccountType"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${accountType.id}"/><input type="hidden" name="version" value="${accountType.version}"/>
  <input type="hidden" name="gridTemplateId" value="${accountType.gridTemplateId}"/>
  <p>Name <input name="name" value="<c:out value='${accountType.name}'/>"/> Description <input name="description" value="<c:out value='${accountType.description}'/>"/>
    (value <c:out value="${accountType.accountTypeValue}"/>)</p>
  <table border="1">
    <tr><th>Activity</th><th>Shown</th><th>Order</th></tr>
    <c:forEach var="t" items="${accountType.transactionActivityTypes}">
      <tr><td><a href="preference.do?method=viewActivityType&amp;gridTemplateId=${accountType.gridTemplateId}&amp;accountTypeId=${accountType.id}&amp;activityTypeId=${t.id}"><c:out value="${t.name}"/></a>
          <input type="hidden" name="activityVersion(${t.id})" value="${t.gridConfigVersion}"/><input type="hidden" name="activityAccountTypeId(${t.id})" value="${accountType.id}"/></td>
        <td><select name="activitySelected(${t.id})"><option value="true" ${t.selected ? 'selected' : ''}>yes</option><option value="false" ${t.selected ? '' : 'selected'}>no</option></select></td>
        <td><input name="activityOrder(${t.id})" value="${t.order}" size="3"/></td></tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
<p><a href="preference.do?method=viewGridTemplate&amp;id=${accountType.gridTemplateId}">Back to the grid template</a></p>
</body>
</html>
