<script type="text/javascript">
// What the server tells a skinned WebHelp window: its project, window, topic, skin and agents.
var MRServer = {
	strVersion: "<%=MRServer.strVersion%>", strDefaultAgent: "<%=MRServer.strDefaultAgent%>",
	strAgentList: "<%=MRServer.strAgentList%>", bTrial: <%=MRServer.bTrial%>, bExpired: <%=MRServer.bExpired%>,
	bSinglePane: <%=MRServer.bSinglePane%>, strProduct: "<%=MRServer.strProduct%>", strWindow: "<%=MRServer.strWindow%>",
	strProject: "<%=MRServer.strProject%>", strContextID: "<%=MRServer.strContextID%>", strCaption: "<%=MRServer.strCaption%>",
	strURLSkinFile: "<%=MRServer.strURLSkinFile%>", strURLResource: "<%=MRServer.strURLResource%>",
	strURLLogoImg: "<%=MRServer.strURLLogoImg%>", strURLServerIcon: "<%=MRServer.strURLServerIcon%>",
	strURLTopic: "<%=MRServer.strURLTopic%>", strURLDefWorkspace: "<%=MRServer.strURLDefWorkspace%>",
	strURLBlank: "<%=MRServer.strURLBlank%>", bShowSync: <%=MRServer.bShowSync%>,
	bShowBrowseSequences: <%=MRServer.bShowBrowseSequences%>, bShowSearchInput: <%=MRServer.bShowSearchInput%>,
	strURLBase: "<%=MRServer.strURLBase%>",
	agents: [<%=MRServer.strAgents%>]
};
</script>
