<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The criteria of a report (reportSpecs and the lists getReportFrm put in the request), posted to getReport. --%>
<html>
<head><title>Report</title></head>
<body>
<h1>Report <c:out value="${reportSpecs.reportName}"/></h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<form method="post" action="reporting.do"><input type="hidden" name="method" value="getReport"/><input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<c:forEach var="k" items="reportType,reportName,reportNum,reportTypes,params"><input type="hidden" name="${k}" value="<c:out value="${reportSpecs[k]}"/>"/></c:forEach>
<table>
<c:if test="${time eq 'y' or fn:contains(reportSpecs.params, 'date')}"><tr><th>From</th><td><input type="text" name="startDate"/> to <input type="text" name="endDate"/> (<c:out value="${sessionScope.dateFormat}" default="MM/dd/yyyy"/>)</td></tr></c:if>
<tr><th>Hours</th><td><input type="text" name="startTime" size="2"/> to <input type="text" name="endTime" size="2"/> time zone <input type="text" name="tz" value="0" size="3"/></td></tr>
<tr><th>Score</th><td><select name="scoreMulti"><option value=""></option><c:forEach var="s" items="1,2,3,4"><option value="score${s}">Score ${s}</option></c:forEach></select></td></tr>
<c:if test="${not empty activityTypeList}"><tr><th>Activity</th><td><select name="activityType"><c:forEach var="o" items="${activityTypeList}"><option value="<c:out value="${o.gridName}"/>"><c:out value="${o.gridDesc}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty countryCodeList}"><tr><th>Country</th><td><select name="countryCode"><c:forEach var="o" items="${countryCodeList}"><option value="<c:out value="${o.lovCode}"/>"><c:out value="${o.lovDesc}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty fraudTypeList}"><tr><th>Fraud types</th><td><select name="selFraudTypes" multiple size="${lrgSelSize}"><c:forEach var="o" items="${fraudTypeList}"><option value="<c:out value="${o.lovCode}"/>"><c:out value="${o.lovDesc}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty agentList}"><tr><th>Analyst</th><td><select name="selAgent"><c:forEach var="o" items="${agentList}"><option value="<c:out value="${o.agentID}"/>"><c:out value="${o.agentName}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty supervisorList}"><tr><th>Supervisor</th><td><select name="selSupervisor"><c:forEach var="o" items="${supervisorList}"><option value="<c:out value="${o.agentID}"/>"><c:out value="${o.agentName}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${fn:contains(reportSpecs.params, 'alert')}"><tr><th>Alert id</th><td><input type="text" name="selAlert"/></td></tr></c:if>
</table>
<input type="submit" value="Run"/></form>
<p><a href="reporting.do?method=treeView">Reports</a></p>
</body>
</html>
