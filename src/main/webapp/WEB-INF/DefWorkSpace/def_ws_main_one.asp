<html>
<head><title><%=strTitle%></title><link rel="shortcut icon" href="<%=strServerIcon%>"/></head>
<frameset rows="*" frameborder="0" border="0">
<frame name="<%=strFrameMain%>" src="<%=strTopicURL%>"/>
<%=strNoScript%><noframes><body><a href="<%=strTopicURL%>"><%=strTitle%></a></body></noframes><%=strNoScriptEnd%>
</frameset>
</html>
