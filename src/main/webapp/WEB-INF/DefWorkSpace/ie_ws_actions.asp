<a class="wsmaction" data-action="<%=strActionName%>" href="#" title="<%=strActionHint%>"><img src="<%=strActionImgOff%>" data-hover="<%=strActionImgOn%>" alt="<%=strActionHint%>"/></a>
