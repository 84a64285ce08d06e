<html>
<frameset rows="24,*" frameborder="0">
<frame name="wsmlefttop" src="<%=strLeftTopFrameURL%>" scrolling="no"/>
<frame name="wsmagent" src="<%=strAgentURL%>" <%=strAgentFrameAttr%>/>
</frameset>
</html>
