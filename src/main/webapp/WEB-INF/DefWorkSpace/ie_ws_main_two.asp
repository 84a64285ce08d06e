<html>
<head><title><%=strTitle%></title>
<link rel="shortcut icon" href="<%=strServerIcon%>"/>
<link rel="stylesheet" type="text/css" href="<%=strStyleSheet%>"/>
<script type="text/javascript" src="<%=strWorkspaceJS%>"></script>
</head>
<body style="margin:0" data-defagent="<%=strDefAgentMoniker%>" data-tocagent="<%=strTOCAgentMoniker%>" data-blank="<%=strBlankURL%>" data-product="<%=strProduct%>" data-trial="<%=bTrial%>" data-expired="<%=bExpired%>" data-tracetime="<%=bTraceTime%>" data-main="<%=strFrameMainURL%>">
<table style="width:100%;height:100%" cellspacing="0"><tr style="height:32px"><td colspan="2">
<img src="<%=strLogoImgURL%>" alt=""/><span id="wsmactions"><%=strActionsHtml%></span><img src="<%=strDotImgURL%>" alt=""/>
</td></tr><tr><td style="width:250px" id="wsmpanes"><%=strAgentsHtml%></td>
<td><iframe name="<%=strFrameMain%>" src="<%=strTopicURL%>" style="border:0;width:100%;height:100%"></iframe></td></tr></table>
<%=strNoScript%><a href="<%=strTopicURL%>"><%=strTitle%></a><%=strNoScriptEnd%>
</body>
</html>
