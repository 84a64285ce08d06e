/*
 * Guards requests whose URL contains a secure_server/<area>/ segment. Paths under /admin/ and
 * /server/resource/ pass straight through. For any other request the area is read from the decoded
 * URI, and the request continues only if the session's AUTH_<area> value equals USER_ID, which
 * AuthAgent sets on login. Otherwise the filter stores the return URL and area for AuthAgent,
 * issues a CSRF token and redirects to the admin login page.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.CsrfUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFilter implements Filter

{
    private static final Logger LOGGER = LoggerFactory.getLogger( AuthFilter.class.getName() ); 
    FilterConfig filterConfig; 
    DatabaseManager dbMgr;
    boolean authenticated = false;
	@Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) 
            	throws IOException,
            	ServletException
    {
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;
        HttpSession session = hreq.getSession();

        String strReqUrl = hreq.getRequestURI();

        // Path relative to the context, e.g. /help/admin/x under context /help becomes /admin/x.
        String strPath = strReqUrl.substring(hreq.getContextPath().length());
        if (strPath.startsWith("/admin/") || strPath.startsWith("/server/resource/"))
        {    
        	chain.doFilter( request,  response );
	        return;
        }

        String strArea = GetAreaFromRequestUrl( CUrlQueryStr.unescape(strReqUrl));
    	
        if (! SessionValid( hreq,hres, session, strArea ) )
        {
        	return;
        }
    	
    	LOGGER.debug("AuthFilter log: Session authenticated for area = '{}'",strArea);
        chain.doFilter(request, response);
    }

    @Override
    public void destroy(){}

    @Override
    public void init( FilterConfig filterConfig )
    {
        this.filterConfig = filterConfig;
    }
    /**
     * E.g. /ctx/secure_server/docs/a.htm gives "docs"; a URL without the marker, or with no slash
     * after the area, gives null.
     */
    private String GetAreaFromRequestUrl(String strReqUrl)
    {
        int index = strReqUrl.indexOf("secure_server");
        if ( index !=-1 )
        {
            // The extra 1 skips the slash that follows the marker.
            index = index+"secure_server".length()+1;
            int index2 = strReqUrl.indexOf("/", index );
            if (index2 !=-1)
            {
                return strReqUrl.substring(index, index2);
            }
        }
        return null;
    }
    
    public static boolean SessionValid(HttpServletRequest orgRequest, HttpServletResponse response, HttpSession session, String strArea ) throws IOException 
    {
        // A null area formats as "AUTH_null".
        String strVal = (String)session.getAttribute( String.format( "AUTH_%s", strArea ) );
        String strUser= (String)session.getAttribute("USER_ID");
        if (strVal != null && strUser != null &&  strVal.equals(strUser))
            return true;
        session.setAttribute("LOGIN_MESSAGE", "Please signon on this page because you did not signon or your session is timed out." );
	    
	    String  url = orgRequest.getRequestURL().toString() + "?" +orgRequest.getQueryString();
	    
        // Within the area's projects_fhpro path an existing target is kept, so the first requested
        // page stays the post-login destination; other URLs overwrite it.
        int index = url.indexOf(strArea + "/"+"projects_fhpro");
        if (index !=-1)
        {
            if ( session.getAttribute("orgreq")==null )
                session.setAttribute("orgreq",url );
        }
        else
            session.setAttribute("orgreq",url);
        
        session.setAttribute("AREA", strArea);
        /*Generate and save Csrf token*/
        CsrfUtils.generateAndSaveCsrfToken(orgRequest, response);
        
        String RedirectUrl = orgRequest.getContextPath()+CServerFolders.getAdminUrl()+"/index.html";
        response.sendRedirect (RedirectUrl);
        LOGGER.debug("AuthFilter log: Redirect to login.Invalid session for area = '{}'",strArea);
        // False tells doFilter to stop, since the redirect has already been sent.
        return false;
    }
    
}
