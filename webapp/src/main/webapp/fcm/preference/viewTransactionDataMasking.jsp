<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Transaction field display options: the masking type and hyperlink template of each transaction field (DataMaskingForm). --%>
<html>
<head><title>Transaction field display options</title></head>
<body>
<h1>Transaction field display options</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="preferenceDataMasking.do">
  <input type="hidden" name="method" value="saveTransactionDataMaskTypes"/>
  <input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
  <table border="1">
    <tr><th>Segment</th><th>Field</th><th>Masking type</th><th>Hyperlink template</th></tr>
    <c:forEach var="f" items="${transDataMaskTypes}">
      <tr><td><c:out value="${f.segmentAcronym}"/></td>
        <td><c:out value="${f.label}"/> (<c:out value="${f.name}"/>)<input type="hidden" name="ids" value="${f.id}"/><input type="hidden" name="versions" value="${f.version}"/></td>
        <td><select name="maskingTypes"><option value=""></option>
          <c:forEach var="m" items="${dataMaskingObjs}"><option value="${m.maskingType}" ${m.maskingType eq f.maskingType ? 'selected' : ''}><c:out value="${m.maskingName}"/></option></c:forEach></select></td>
        <td><input name="hyperlinkTemplates" value="<c:out value='${f.hyperlinkTemplate}'/>"/></td></tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
