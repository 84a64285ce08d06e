<html>
<head><link rel="stylesheet" type="text/css" href="<%=strStyleSheet%>"/></head>
<body style="margin:2px;background:<%=strColorLight%>"><b><%=strAgentNote%></b></body>
</html>
