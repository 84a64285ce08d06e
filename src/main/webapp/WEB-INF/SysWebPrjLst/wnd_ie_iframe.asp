<html>
<head>
<title><%=strFrameName%></title>
<script type="text/javascript" src="<%=strWindowJS%>"></script>
<script type="text/javascript">
rhOpenWindow({left: <%=nLeft%>, top: <%=nTop%>, width: <%=nWidth%>, height: <%=nHeight%>,
	leftType: <%=nLeftType%>, topType: <%=nTopType%>, widthType: <%=nWidthType%>, heightType: <%=nHeightType%>,
	toolbar: <%=bToolbar%>, location: <%=bLocation%>, status: <%=bStatus%>, menubar: <%=bMenubar%>,
	resizable: <%=bResizable%>, useProperty: <%=bUseProperty%>});
</script>
</head>
<body style="margin:0">
<iframe name="<%=strFrameName%>" src="<%=strWorkspaceURL%>" style="border:0;width:100%;height:100%"></iframe>
</body>
</html>
