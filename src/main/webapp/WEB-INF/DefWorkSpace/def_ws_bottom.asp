<html>
<frameset cols="250,*" frameborder="1">
<frame name="wsmleft" src="<%=strLeftFrameURL%>"/>
<frame name="bsscright" src="<%=strRightFrameURL%>"/>
</frameset>
</html>
