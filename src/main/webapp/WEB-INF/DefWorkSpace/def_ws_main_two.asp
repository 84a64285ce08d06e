<html>
<head><title><%=strTitle%></title><link rel="shortcut icon" href="<%=strServerIcon%>"/></head>
<frameset rows="<%=nFrameHeight%>,*" frameborder="1">
<frame name="wsmtop" src="<%=strTopFrameURL%>" scrolling="no"/>
<frame name="wsmbottom" src="<%=strBtmFrameURL%>"/>
<%=strNoScript%><%=strNoScriptEnd%>
</frameset>
</html>
