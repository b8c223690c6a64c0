<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty loginError}"><p class="error" id="loginError"><c:out value="${loginError}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/commonAuthentication.action">
  <label>User <input type="text" name="username"/></label>
  <label>Password <input type="password" name="password"/></label>
  <input type="submit" value="Sign in"/>
</form>
</body>
</html>
