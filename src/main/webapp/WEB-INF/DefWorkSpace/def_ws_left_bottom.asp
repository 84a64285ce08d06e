<html>
<head><link rel="stylesheet" type="text/css" href="<%=strStyleSheet%>"/></head>
<body style="margin:0;background:<%=strColorDark%>"><img src="<%=strDotImgURL%>" alt=""/></body>
</html>
