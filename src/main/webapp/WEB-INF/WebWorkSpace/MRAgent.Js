{ nIndex: <%=nIndex%>, strMoniker: "<%=strMoniker%>", strURL: "<%=strURL%>", strLabel: "<%=strLabel%>", strFrameAttr: "<%=strFrameAttr%>" },
