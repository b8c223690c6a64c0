<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- An activity type of a grid template: its name and the transaction fields it shows, with their headers (GridTemplateForm). --%>
<html>
<head><title>Activity type</title></head>
<body>
<h1>Activity type <c:out value="${activityType.name}"/> (<c:out value="${activityType.acronym}"/>, <c:out value="${templateType}"/>)</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceGridTemplate.do">
  <input type="hidden" name="method" value="saveActivityType"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <input type="hidden" name="id" value="${activityType.id}"/><input type="hidden" name="version" value="${activityType.version}"/>
  <input type="hidden" name="activityTypeId" value="${activityType.id}"/>
  <input type="hidden" name="gridTemplateId" value="${activityType.gridTemplateId}"/><input type="hidden" name="accountTypeId" value="${activityType.accountTypeId}"/>
  <p>Name <input name="name" value="<c:out value='${activityType.name}'/>"/>
    Apply to <select name="fieldPropagationPolicy"><option value="TXN_ACTIVITY">this activity</option><option value="ACCT_TYPE">the activities of the account type</option><option value="GRID">all activities of the template</option></select>
    <label><input type="checkbox" name="propagateFieldEdits" value="true"/> headers</label>
    <label><input type="checkbox" name="propagateFieldSelections" value="true"/> selections</label>
    <label><input type="checkbox" name="propagateFieldDeselections" value="true"/> deselections</label></p>
  <table border="1">
    <tr><th>Field</th><th>Shown</th><th>Order</th><th>Header</th><th>Header description</th><th>Alignment</th></tr>
    <c:forEach var="fields" items="${[activityType.selectedFieldDefinitions, activityType.unSelectedFieldDefinitions]}">
      <c:forEach var="f" items="${fields}">
        <tr><td><c:out value="${f.name}"/><input type="hidden" name="gridFieldVersion(${f.id})" value="${f.gridConfigVersion}"/></td>
          <td><select name="gridFieldSelected(${f.id})"><option value="true" ${f.selected ? 'selected' : ''}>yes</option><option value="false" ${f.selected ? '' : 'selected'}>no</option></select></td>
          <td><input name="gridFieldOrder(${f.id})" value="${f.order}" size="3"/></td>
          <td><input name="gridFieldLabel(${f.id})" value="<c:out value='${f.label}'/>"/></td>
          <td><input name="gridFieldLabelDesc(${f.id})" value="<c:out value='${f.labelDesc}'/>"/></td>
          <td><input name="gridFieldAlignment(${f.id})" value="<c:out value='${f.alignment}'/>" size="6"/><input type="hidden" name="gridFieldDataPopEnabled(${f.id})" value="${f.dataPopEnabled}"/></td></tr>
      </c:forEach>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
<p><a href="preference.do?method=viewGridTemplate&amp;id=${activityType.gridTemplateId}">Back to the grid template</a></p>
</body>
</html>
