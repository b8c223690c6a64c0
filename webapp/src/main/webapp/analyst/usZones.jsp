<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Default map of the alert map view (AlertActions.viewMaps): the time zones of the United States. --%>
<table border="1">
  <tr><th>Zone</th><th>Offset from GMT</th></tr>
  <tr><td>Eastern</td><td>-5</td></tr>
  <tr><td>Central</td><td>-6</td></tr>
  <tr><td>Mountain</td><td>-7</td></tr>
  <tr><td>Pacific</td><td>-8</td></tr>
  <tr><td>Alaska</td><td>-9</td></tr>
  <tr><td>Hawaii</td><td>-10</td></tr>
</table>
