<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><c:out value="${sessionScope.newNotifications}"/>
