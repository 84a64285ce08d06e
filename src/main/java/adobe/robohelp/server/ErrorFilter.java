package adobe.robohelp.server;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ErrorFilter implements Filter {
	FilterConfig filterConfig;
	String strUrl;
	String strDir;
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// The chain runs first, so this filter never blocks or changes a request; it only inspects
		// the request after the response has been produced.
		chain.doFilter(request, response);

		//if request is from SPW, ignore it
		HttpServletRequest httpReq = (HttpServletRequest)request;
		String userAgent = httpReq.getHeader("User-Agent") ;
		if ( (userAgent != null) && (userAgent.equals("SPW")) )
		{
			return;
		}
		
		//if request does not contain projects_fhpro folder, ignore it
		String strReq = CUrlQueryStr.unescape(httpReq.getRequestURI());
		if (strReq.indexOf("projects_fhpro") == -1)
		{
			return;
		}
		
		// The base URL and directory are read from ServerData on the first request that reaches
		// this point, then kept in fields for all later requests.
		if ((strUrl == null) || (strDir == null))
		{
			ServerData svrData = (ServerData)filterConfig.getServletContext().getAttribute("ServerData");
			strUrl = svrData.getProperty("ProjectsUrlBase");
			strDir = svrData.getProperty("ProjectsDirBase");
		}
		
		String strFile = UrlUtil.mapUrlToPath(strUrl, strDir, strReq);
		
		File temp = new File(strFile);
		// Only requests whose mapped file is missing are logged.
		if (!temp.exists())
		{
			//try find out which instance this request belongs to
			String strArea = GetAreaFromRequestUrl(strReq);
			GlobalData.LogHelpSystemError(this.filterConfig.getServletContext(), 45, "", strReq, null, true, strArea); 
		}
		
	}

	public void destroy() {
		
	}

	/**
	 * @param strReqUrl The request Url
	 * Try finding out and return the instance a request is from
	 */
	private String GetAreaFromRequestUrl(String strReqUrl) 
	{
		// Returns the path segment after "secure_server/", or else after "server" plus one
		// character. For example, "/a/secure_server/area1/x.htm" gives "area1". Returns null when
		// no '/' follows. If "secure_server" is present but has no following '/', "server" is not
		// tried.
		int index = strReqUrl.indexOf("secure_server");
		if (index != -1) // "secure_server" found in the url
		{
			index = index + "secure_server".length() + 1;
			int index2 = strReqUrl.indexOf("/", index);
			if (index2 != -1)
			{
				return strReqUrl.substring(index, index2);
			}
		}
		else //try "server" if "secure_server" is not found
		{
			index = strReqUrl.indexOf("server");
			if (index != -1) 
			{
				index = index + "server".length() + 1;
				int index2 = strReqUrl.indexOf("/", index);
				if (index2 != -1)
				{
					return strReqUrl.substring(index, index2);
				}
			}
		}
		return null;
	}
	
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

}
