<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ec" uri="http://www.extremecomponents.org" %>
<%-- Each report the action ran, as a table with its XLS export (XlsTotalView); rows are maps. --%>
<html>
<head><title>Report</title></head>
<body>
<h1><c:out value="${fcmReportForm.reportName}"/></h1>
<c:forEach var="rows" items="${report}" varStatus="st">
  <c:if test="${not empty rows}">
  <c:set var="first" value="${rows[0]}"/>
  <c:set var="fcmReportRows" value="${rows}" scope="request"/>
  <ec:table tableId="r${st.index}" items="fcmReportRows" var="row" title="${fcmReportForm.reportName}" view="html"
            action="${pageContext.request.contextPath}/reporting.do" autoIncludeParameters="true"
            rowsDisplayed="1000" filterable="false" sortable="false" imagePath="${pageContext.request.contextPath}/images/table/*.gif">
    <ec:exportXls fileName="report.xls" view="com.ralnoro.finserv.creditfraud.fcm.web.util.XlsTotalView" text="XLS"/>
    <ec:row>
      <c:forEach var="e" items="${first}"><ec:column property="${e.key}" cell="org.extremecomponents.table.cell.DisplayCell"/></c:forEach>
    </ec:row>
  </ec:table>
  </c:if>
</c:forEach>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
</body>
</html>
