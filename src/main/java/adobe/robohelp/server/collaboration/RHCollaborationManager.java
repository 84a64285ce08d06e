/*
 * Receives servlet GET and POST requests and hands each one to a command object chosen by a
 * request wrapper. GETs are dispatched by the wrapper alone, while POSTs look the command up in a
 * ServerCommandMap filled once in the constructor. When no command is found, nothing runs and no
 * error is raised. Failures are logged; a GET failure then calls ExceptionRaised on the wrapper,
 * and a POST failure goes through HandleError, which passes an error code to the wrapper.
 */
package adobe.robohelp.server.collaboration;

import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.CommandMap;
import adobe.robohelp.server.xmlReqResFramework.GetCommand;
import adobe.robohelp.server.xmlReqResFramework.RHGetRequestResponseCommand;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;
import adobe.robohelp.server.xmlReqResFramework.RHSException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RHCollaborationManager {

	private ServletContext m_sc;
	private DatabaseManager m_dbMgr;
	private ServerData m_svrData;
	private CommandMap cmdMap = new ServerCommandMap();
	
	private static final Logger logger = Logger.getLogger(RHCollaborationManager.class.getName());
	
	public RHCollaborationManager(ServletContext sc, DatabaseManager DBMgr,
									ServerData svrData)
	{
		m_sc = sc;
		m_dbMgr = DBMgr;
		m_svrData = svrData;
		// The map must be filled before any doPost, because POST commands are looked up in it.
		this.cmdMap.initializeCommandMap();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	{


		RHGetRequestResponseCommand reqObject = null;
		try {
			reqObject= new RHGetRequestResponseCommand(request, response, m_sc, m_svrData);

			GetCommand command = reqObject.GetCommandDispatcher();

			if (command != null)
				command.Execute(reqObject);

		} catch(Exception ex)
		{
			logger.warn( "Check this exception" ,ex);

			if (reqObject != null)
				reqObject.ExceptionRaised();
		}    
		

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{


		   RHPostRequestResponseCommand reqObject = null;
		   Command command  = null;
		   try
		   {
			   reqObject= new RHPostRequestResponseCommand(request, response, m_sc,
					   											m_dbMgr, m_svrData);

			   command = reqObject.GetCommandDispatcher(this.cmdMap);

			   if (command != null)
			   {
				   command.Execute(reqObject);
			   }

		   }
		   catch (RHSException ex) {
			   HandleError(reqObject, ex);
			   return;
		   	}
		   catch (Exception ex) {
			   // Any exception other than RHSException is replaced by RHSException(1), so the POST
			   // error handling always receives an error code.
			   HandleError(reqObject, new RHSException(1));
			   return;
		   	}
		   finally {
			   // CleanUp runs on every path where the wrapper was built, including the returns
			   // from the catch blocks above.
			   if (reqObject != null )
				   reqObject.CleanUp();
		   }

	}

    private void HandleError(RHPostRequestResponseCommand reqObject, RHSException ex) 
   {
        // reqObject is null when its constructor threw, so the error can then go only to this
        // class's logger.
        if (reqObject != null) 
        {
		    reqObject.log( "Error in Executing Command" , ex);
		    try
		    {
			reqObject.HandleErrorCode(ex);
		    }
		    catch (Exception e)
		    {
			reqObject.log("Error in handling error code" , e);
		    }
       } else {
      	logger.warn("Check this exception" , ex);
           
       }
   }
}
