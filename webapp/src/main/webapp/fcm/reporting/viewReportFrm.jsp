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
<c:if test="${not empty supervisorList}"><tr><th>Supervisor</th><td><select name="selSupervisor"><c:forEach var="o" items="${supervisorList}"><option value="<c:out value="${o.supervisorID}"/>"><c:out value="${o.supervisorName}"/></option></c:forEach></select></td></tr></c:if>
<%-- the strategies, queues and rules of the rules-fired criteria (*_rh) go by name, everything else by id --%>
<c:if test="${not empty businessUnit}"><tr><th>Business units</th><td><select name="businessUnit" multiple size="${lrgSelSize}"><c:forEach var="o" items="${businessUnit}"><option value="<c:out value="${empty o.buID ? o.name : o.buID}"/>"><c:out value="${empty o.buName ? o.name : o.buName}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty multiOrg}"><tr><th>Organizations</th><td><select name="multiOrg" multiple size="${lrgSelSize}"><c:forEach var="o" items="${multiOrg}"><option value="<c:out value="${empty o.multiOrgID ? o.name : o.multiOrgID}"/>"><c:out value="${empty o.multiOrgName ? o.name : o.multiOrgName}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty strategyListR}"><tr><th>Strategies</th><td><select name="strategy" multiple size="${lrgSelSize}"><c:forEach var="o" items="${strategyListR}"><option value="<c:out value="${empty o.id ? o.name : o.id}"/>"><c:out value="${o.name}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty queueList}"><tr><th>Queues</th><td><select name="queue" multiple size="${lrgSelSize}"><c:forEach var="o" items="${queueList}"><option value="<c:out value="${empty o.id ? o.name : o.id}"/>"><c:out value="${o.name}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty ruleList}"><tr><th>Rules</th><td><select name="rule" multiple size="${lrgSelSize}"><c:forEach var="o" items="${ruleList}"><option value="<c:out value="${o.name}"/>"><c:out value="${o.name}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty alertType}"><tr><th>Alert types</th><td><select name="alertType" multiple size="${lrgSelSize}"><c:forEach var="o" items="${alertType}"><c:choose><c:when test="${fn:contains(reportSpecs.params, 'alertType_rh')}"><option value="<c:out value="${o.code}"/>"><c:out value="${o.name}"/></option></c:when><c:otherwise><option><c:out value="${o}"/></option></c:otherwise></c:choose></c:forEach></select></td></tr></c:if>
<c:if test="${not empty groupList}"><tr><th>Groups</th><td><select name="group" multiple size="${lrgSelSize}"><c:forEach var="o" items="${groupList}"><option value="${o.groupID}"><c:out value="${o.groupName}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty blockCodeList}"><tr><th>Block codes</th><td>system <select name="sysBlockCode" multiple size="${lrgSelSize}"><c:forEach var="o" items="${blockCodeList}"><c:if test="${o.blockType eq 'S'}"><option value="<c:out value="${o.lovCode}"/>"><c:out value="${o.lovCode} ${o.lovDesc}"/></option></c:if></c:forEach></select>
 transaction <select name="transBlockCode" multiple size="${lrgSelSize}"><c:forEach var="o" items="${blockCodeList}"><c:if test="${o.blockType eq 'T'}"><option value="<c:out value="${o.lovCode}"/>"><c:out value="${o.lovCode} ${o.lovDesc}"/></option></c:if></c:forEach></select></td></tr></c:if>
<c:if test="${not empty callResultList}"><tr><th>Call results</th><td><select name="callResult" multiple size="${lrgSelSize}"><c:forEach var="o" items="${callResultList}"><option value="${o.RESULT_ID}"><c:out value="${o.RESULT_NAME}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty resultNameList}"><tr><th>Call results</th><td><select name="resultNames" multiple size="${lrgSelSize}"><c:forEach var="o" items="${resultNameList}"><option><c:out value="${o}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${not empty merCountryList}"><tr><th>Merchant countries</th><td><select name="merCountry" multiple size="${lrgSelSize}"><c:forEach var="o" items="${merCountryList}"><option value="<c:out value="${o.code}"/>"><c:out value="${o.name}"/></option></c:forEach></select></td></tr></c:if>
<c:if test="${fn:contains(reportSpecs.params, 'alert')}"><tr><th>Alert id</th><td><input type="text" name="selAlert"/></td></tr></c:if>
</table>
<input type="submit" value="Run"/></form>
<p><a href="reporting.do?method=treeView">Reports</a></p>
</body>
</html>
