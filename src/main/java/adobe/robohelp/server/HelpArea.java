/*
 * Groups one help area's shared GlobalData with its system and agent managers, which are both
 * built on that same GlobalData, and routes HTTP requests to one of them. doGet picks the manager
 * by name, checks the session when the area is protected, and returns a RefreshEvent only when the
 * system manager starts one. refresh updates the shared data before the managers so that they read
 * the new values.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpArea {
    public CSystemManager systemMgr;
    public AgentManager agentMgr;
    private GlobalData gblData;
    
    //enum of access types
    enum AccessType {
    	publish(0), view(1), reports(2); 
    	private int val;
    	private AccessType(int num) {val = num;}
    	public int getValue() {return val;}
    }
    
    public void refresh(int nRefId)
    {
    	gblData.refresh(nRefId);
    	systemMgr.refresh(gblData, nRefId);
    	agentMgr.refresh(gblData, nRefId);
    }
    
    public HelpArea(ServerData svrData, DatabaseManager dbMgr, ServerData.AreaData areaData)
    {
        gblData = new GlobalData(svrData, areaData);
        systemMgr = new CSystemManager(gblData, dbMgr);
        agentMgr = new AgentManager(gblData, dbMgr);        
    }

    //Returns the refresh event if the system manager started a refresh
    //Otherwise returns null
    public RefreshEvent doGet(HttpServletRequest request, HttpServletResponse response, String strManager, ServerData svrData)
		throws IOException, ServletException
    {
        RefreshEvent event;        

        if ( strManager.compareToIgnoreCase("sys")==0 )
        {
            if(gblData.isProtected())
            {
            	String strQuery = request.getQueryString();
                CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
                String strCommand = curlQuery.getParamValue("cmd");
                //Checking whether the command is restricted for the generic user
                	boolean bCheckLogin = false;
                	// For a protected area, only commands listed in arrSecureSysCmds need a login;
                	// matching ignores case, so "Foo" and "foo" are treated alike.
                	for(String strSecureCmd : CServerConstants.arrSecureSysCmds)
                	{
                		if(strCommand.equalsIgnoreCase(strSecureCmd))
                		{
                			bCheckLogin = true;
                			break;
                		}
                	}
                	if(bCheckLogin)//only if access to secure command is there go for validation
                	{
                		//For the Secure commands, check whether he's logged in or not
                		if(AuthFilter.SessionValid(request, response, request.getSession(), gblData.getAreaName()) == false)
                		{                
                			// An invalid session ends the request here with no event; SessionValid
                			// is given the response, and this method writes nothing further.
                			return null;
                		}
                	}
                
            }
            event = systemMgr.doCommand(request, response, gblData, svrData);
			if(event != null) //if the refresh was done by systemMgr
			{	
				// A fixed XML reply tells the client that a refresh is under way, and setting
				// Expires to the current time keeps caches from reusing it.
				StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
				buff.append("<mrs>");
				buff.append("<head>");
				buff.append("Server is being Refreshed");
				buff.append("</head>");
				buff.append("</mrs>");
				buff.trimToSize();
                
                response.setDateHeader("Expires", System.currentTimeMillis());
                ServerCOMUtils.WriteXmlToResponse(response, buff.toString());
                return event;
			}
        }
        else if ( strManager.equalsIgnoreCase("agm") )
        {
        	// Unlike sys, every agm command in a protected area needs a valid session; without one
        	// the command is skipped and null is returned.
        	if(gblData.isProtected())
        	{
        		if(AuthFilter.SessionValid(request, response, request.getSession(), gblData.getAreaName()))
        		{    
            		agentMgr.doCommand(request, response, gblData);
            	}
            }
            else
            {
            	agentMgr.doCommand(request, response, gblData);
            }
        }

        return null;
    }
    
    public GlobalData getAreaData() {
    	return gblData;
    }
    
    public String getName() {
    	return gblData.getAreaName();
    }
}
