/*
 * Report subclass that passes its constructor arguments unchanged to Report and whose SetData sets
 * none of the report fields.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotViewedTopicsReport extends Report
{
	public NotViewedTopicsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
	        DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res
        )
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
    protected void SetData()
	{
	}

}
