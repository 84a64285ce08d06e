<html>
<head><link rel="stylesheet" type="text/css" href="<%=strStyleSheet%>"/></head>
<body style="margin:0;background:<%=strColorNormal%>" data-top="<%=strTopFrameBaseURL%>" data-left="<%=strLeftFrameBaseURL%>">
<table height="<%=nAgentTabHeight%>" cellspacing="0"><tr>
<td><img src="<%=strLogoImgURL%>" alt=""/></td>
<%=strAgentsHtml%>
</tr></table><%=strLicenseInfo%>
</body>
</html>
