<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html>
<head><title>Analyst workstation</title></head>
<body>
<h1>Analyst workstation</h1>
<%@ include file="/fcm/common/fcmMessages.jspf" %>
<h2>Strategies</h2>
<%@ include file="/fcm/main/strategyList.jspf" %>
<c:if test="${not empty checkedOutAlerts}">
<h2>Checked-out alerts</h2>
<table border="1"><tr><th>Alert</th><th>Type</th><th>Entity</th><th>Contact</th><th>Status</th><th>Score</th><th>Checked out</th></tr>
<c:forEach var="a" items="${checkedOutAlerts}"><tr><td><a href="alert.do?method=view&amp;alert=${a.alertId}"><c:out value="${a.alertId}"/></a></td><td><c:out value="${a.alertType}"/></td>
<td><c:out value="${a.entityID}"/></td><td><c:out value="${a.contactID}"/></td><td><c:out value="${a.alertStatus}"/></td><td><c:out value="${a.score}"/></td><td><fmt:formatDate value="${a.checkoutTimestamp}" type="both"/></td></tr></c:forEach>
</table>
</c:if>
<h2>Search</h2>
<form method="post" action="entitySearch.do"><input type="hidden" name="method" value="search"/><input type="hidden" name="searchType" value="searchByAlert"/>
<input type="hidden" name="__sfmrt" value="${sessionScope.CSRF_TOKEN}"/>
<label>Alert id <input type="text" name="alertId"/></label> <input type="submit" value="Search"/></form>
<c:if test="${not empty param.keepSearchResults}">
<c:choose>
<c:when test="${empty sessionScope.searchResultsList}"><p class="error" id="noResults">No alert or entity found.</p></c:when>
<c:otherwise>
<table border="1" id="searchResults"><tr><th>Alert</th><th>Status</th><th>Entity type</th><th>Entity</th><th>Parent</th><th>Contact</th><th>Organization</th></tr>
<c:forEach var="r" items="${sessionScope.searchResultsList}"><tr>
<td><c:if test="${not empty r.alertId}"><a href="alert.do?method=view&amp;alert=${r.alertId}"><c:out value="${r.alertId}"/></a></c:if></td><td><c:out value="${r.alertStatus}"/></td>
<td><c:out value="${r.entityType.name}"/></td><td><c:out value="${r.entityID}"/></td><td><c:out value="${r.parentEntityType.name}"/> <c:out value="${r.parentEntityID}"/></td>
<td><c:out value="${r.contactType.name}"/> <c:out value="${r.contactID}"/></td><td><c:out value="${r.orgNodeName}"/></td></tr></c:forEach>
</table>
</c:otherwise>
</c:choose>
</c:if>
<c:if test="${not empty sessionScope.workList}">
<h2>Work list</h2>
<table border="1" id="workList"><tr><th>Alert</th><th>Entity</th><th>Name</th><th>Phone</th><th>Address</th><th>Status</th><th>Checked out by</th><th>Last call result</th><th>Strategy</th><th>Queue</th></tr>
<c:forEach var="w" items="${sessionScope.workList}"><tr>
<td><c:if test="${not empty w.alertId}"><a href="alert.do?method=view&amp;alert=${w.alertId}"><c:out value="${w.alertId}"/></a></c:if></td>
<td><c:out value="${w.entityID}"/></td><td><c:out value="${w.memberName}"/></td><td><c:out value="${w.memberHomePhone}"/></td>
<td><c:out value="${w.addressLine1}"/> <c:out value="${w.cityName}"/> <c:out value="${w.stateProvinceName}"/> <c:out value="${w.postalCode}"/> <c:out value="${w.country}"/></td>
<td><c:out value="${w.alertStatus}"/></td><td><c:out value="${w.checkoutUser}"/></td><td><c:out value="${w.lastCallResult}"/></td><td><c:out value="${w.strategy}"/></td><td><c:out value="${w.queue}"/></td></tr></c:forEach>
</table>
</c:if>
<h2>Alerts serviced today</h2>
<table border="1" id="alertsServiced"><tr><th>Alert</th><th>Type</th><th>Entity</th><th>Action</th><th>Time</th><th>Result</th><th>Queue</th><th>Strategy</th><th>Score</th></tr>
<c:forEach var="a" items="${alertsServicedList}"><tr><td><a href="alert.do?method=view&amp;alert=${a.alertId}"><c:out value="${a.alertId}"/></a></td><td><c:out value="${a.alertType}"/></td><td><c:out value="${a.alertValue}"/></td>
<td><c:out value="${a.actionType}"/></td><td><fmt:formatDate value="${a.actionTimestamp}" type="both"/></td><td><c:out value="${a.resultName}"/></td><td><c:out value="${a.queueName}"/></td><td><c:out value="${a.strategyName}"/></td><td><c:out value="${a.score}"/></td></tr></c:forEach>
</table>
<h2>Notifications</h2>
<table border="1" id="notifications"><tr><th>Time</th><th>From</th><th>Message</th></tr>
<c:forEach var="n" items="${notifications}"><tr><td><fmt:formatDate value="${n.createTimestamp}" type="both"/></td><td><c:out value="${n.author}"/></td><td><c:out value="${n.messageText}"/></td></tr></c:forEach>
</table>
</body>
</html>
