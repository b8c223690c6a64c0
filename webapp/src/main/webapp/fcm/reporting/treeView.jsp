<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The reports: each opens its criteria form (getReportFrm) with the report type, the criteria it takes (params)
     and, for a report of several tables, the tables (reportNum=multi, reportTypes). --%>
<html>
<head><title>Reports</title></head>
<body>
<h1>Reports</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<ul id="reports">
<c:set var="reports" value="viewAlertsScoreBand;date,scoreMulti;|viewRulesFired;date;|viewDetailedRulesFired;date;|viewHourlyCall;date;|viewFalsePositives;date;|viewFraudulentTransactions;date;|viewTempBlocked;date;|viewSystemPerformance;date;|viewNewAvailInventory;date,time;|viewSchedAvailInventory;date,time;|viewCallControlSup;supervisor;|viewCallControlAgent;agent;|viewCallControlAgentView;none;|viewIvrAlertsByAlertId;alert;|viewTransByCountry;date,activityType,countryCode;|viewAgentTime;date;viewAgentTime:viewAgentTimeSummary|viewFraudSummary;date;viewFullFSR:viewFSRByStrategy|viewNewCasesSched;date;viewNewCasesSchedFull:viewNewCasesSchedByStrategy|viewFullFP;date;viewFullFP:viewFPByStrategy:viewFPFraudType|viewFraudDetection;date;viewStrategyQueueAccount:viewStrategyFraudType:viewFraudType:viewFraudAccount|viewWorkUnitFSR;date;viewFullWUFSR:viewWUFSRByStrategy"/>
<c:forEach var="r" items="${fn:split(reports, '|')}">
<c:set var="part" value="${fn:split(r, ';')}"/>
<li><a href="reporting.do?method=getReportFrm&amp;reportType=${part[0]}&amp;reportName=${part[0]}&amp;params=${part[1]}<c:if test="${fn:length(part) > 2 and not empty part[2]}">&amp;reportNum=multi&amp;reportTypes=${fn:replace(part[2], ':', ',')}</c:if>">${part[0]}</a></li>
</c:forEach>
</ul>
</body>
</html>
