<html>
<head><title><%=strTitle%></title><link rel="shortcut icon" href="<%=strServerIcon%>"/></head>
<body style="margin:0"><iframe name="bsscright" src="<%=strTopicURL%>" style="border:0;width:100%;height:100%"></iframe>
<%=strNoScript%><a href="<%=strTopicURL%>"><%=strTitle%></a><%=strNoScriptEnd%><img src="<%=strDotImgURL%>" alt=""/>
</body>
</html>
