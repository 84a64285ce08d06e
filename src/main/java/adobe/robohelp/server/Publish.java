/*
 * Receives publish uploads over HTTP POST and places the uploaded files into a project directory
 * on the server. doPost passes requests whose query string contains PUBLISH to PublishProcess.
 * That method treats a body whose content length is zero as a ping. If the first body line carries
 * PUB_DETAIL:, the request is a login: it is authenticated, and the servlet session gets a
 * numbered temporary folder under the working path. Every other request must already be logged in
 * and sends one part: either a file, which is written under the session folder, or a TargetURL
 * part. The TargetURL part moves the session's files into the matching project folder and records
 * the publisher and time. The SessionManager map links servlet session ids to these folders, so
 * login must come before the uploads and the uploads before the TargetURL request.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import org.json.JSONObject;

public class Publish {
	private static final Logger logger = Logger.getLogger (Publish.class.getName());
	/**
	 * The file name and the two keys that LogPubDetails writes into every published target folder;
	 * strdateFormat formats the time value.
	 */
	public static final String strPublishPropFile = "rhspub.properties";
	public static final String strPubPropUser = "author";
	public static final String strPubPropTime = "time";
	public static final String strdateFormat = "MM/dd/yy HH:mm:ss";
	/**
	 * Parameter names read from the login line; UID is also the request header and the session
	 * attribute that checkSessionValidity compares.
	 */
	private static final String strUserIdParam = "UID";
	private static final String strPwdParam = "PWD";
	private static final String strAreaParam = "AREA";
	private static final String strTokenParam = "TOKEN";
	private static final String strIsSSOParam = "ISSSO";
	private static final String strPubDetail = "PUB_DETAIL:";
	public static final String strSessAttrPublish = "publish";
	/**
	 * Any filename containing one of these characters is rejected by isValidFileName.
	 */
	public static final char[] INVALID_CHARS = { '\\', '/', ':', '*', '?', '"','<', '>', '|', '[', ']', '\'', ';', '=', ',' };
	/**
	 * Client folder ids must be non-empty and use only ASCII letters, digits and hyphens before a
	 * file part is handled.
	 */
	static final Pattern FOLDER_ID_PATTERN = Pattern.compile("[a-zA-Z0-9-]+");
	/**
	 * State for one POST, created fresh in doPost and filled in step by step by PublishProcess and
	 * InitPublish.
	 */
	private class PublishData
	{
		public HttpServletRequest		m_request;
		public HttpServletResponse 		m_response;
		public int						m_nTotalBytes;
		public String					m_strBoundary;
		public String					m_strFilePathName = "";
		public String 					m_folderId = "";
		public boolean					m_bTargetUrl = false;
		/**
		 * Holds the sessionid value from the content-disposition during InitPublish.
		 * PublishProcess then replaces it with the servlet session id before the file or TargetURL
		 * handler runs.
		 */
		public String 					m_strSessionId = "";
		public String					m_publisher;
		public String					m_strTargetUrl;
	}
	/**
	 * A publish session's folder, which ends in the area name. folderIdMap maps each client folder
	 * id to a random 16-letter id used as the subfolder name.
	 */
	private class SessionData
	{
		public long				createTime;
		public String			workPath;
		private HashMap<String,String>	folderIdMap;	
	}
	/**
	 * Keeps publish sessions keyed by servlet session id. Its folders live under the working path
	 * as "<number>/<area>".
	 */
	private class SessionManager
	{
		private Calendar	cal;
		// session Info
		private HashMap<String, SessionData> sessionInfoMap;
		private Random			rnd;
		private ReentrantLock	sessIdLock;
		public SessionManager()
		{
			sessionInfoMap = new HashMap<String, SessionData>();
			cal = Calendar.getInstance();
			rnd = new Random(cal.getTimeInMillis());
			sessIdLock = new ReentrantLock();
		}
		private void addSess(String servletSessionID, String sessPath)
		{
			SessionData sess = new SessionData();
			sess.createTime = cal.getTimeInMillis();
			sess.workPath = sessPath;
			sess.folderIdMap = new HashMap<String,String>();
			sessionInfoMap.put(servletSessionID, sess);
		}
		public SessionData getSessData(String sessId)
		{
			return sessionInfoMap.get(sessId);
		}
		public String getSessPath(String sessId)
		{
			SessionData sessData = sessionInfoMap.get(sessId);
			if (sessData != null)
			{
				return sessData.workPath;
			}
			else
				return "";
		}
		/**
		 * Picks a free numeric folder name, creates "<working path><number>/<area>", and records
		 * it under the servlet session id. The number is returned so it can be stored as the
		 * session's publish-id. The lock is held while the name is searched for and the folder
		 * created, so that two logins do not both claim the same free number.
		 */
		public String generateSessionPublishPath(String servletSessionID, String strWorkingPath, String strArea)
		{
			sessIdLock.lock();
			int nSessionId = rnd.nextInt();
			if (nSessionId < 0)
				nSessionId = -nSessionId;
			String strSessionId;
			boolean bExists;
			do
			{
				// Keeps the id below 10000000. For example, 123456789 becomes 3456789; if that
				// folder exists, the next pass tries 3456790.
				nSessionId %= 10000000;
				strSessionId = new Integer(nSessionId).toString();
				bExists = new File(strWorkingPath+ strSessionId + File.separator +strArea).exists();
				nSessionId++;
			}while(bExists);
			String	strSessPath = strWorkingPath + strSessionId + File.separator +strArea;
			File newDir = new File(strSessPath);
			newDir.mkdirs();
			sessIdLock.unlock();
			addSess(servletSessionID, strSessPath);
			return strSessionId;
		}
		/**
		 * Deletes the files directly inside the session folder, then the folder itself, and
		 * forgets the session; unknown ids are ignored.
		 */
		public void remove(String sessId)
		{
			SessionData sessData = sessionInfoMap.get(sessId);
			if (sessData != null)
			{
				String sessPath = sessData.workPath;
				File sourceDir = new File(sessPath);
				if (sourceDir.exists())
				{
					File[] sourceFiles = sourceDir.listFiles();
					for (int i = 0; i < sourceFiles.length; i++) 
					{
						sourceFiles[i].delete();
					}
					sourceDir.delete();
				}
				sessionInfoMap.remove(sessId);
			}
		}
	}
	/**
	 * Reads the project URL base and directory base from the server properties and derives the
	 * temporary publish folder from the directory base.
	 */
	public Publish(ServletContext sc, ServerData svrData, DatabaseManager dbMgr) {
		this.scPublish = sc;
		this.m_svrData = svrData;
		this.m_dbMgr = dbMgr;	
		strProjectsUrlBase = svrData.getProperty("ProjectsUrlBase");
		strProjectsDirBase = svrData.getProperty("ProjectsDirBase");
		m_strWorkingPath = CServerFolders.getTempPublishFolder(strProjectsDirBase);
		sessMgr = new SessionManager();
	}

	/**
	 * Called at startup to wipe leftover temporary publish folders; a failed delete is only
	 * logged.
	 */
	public void init()
	{
		//clean up temporary files
		String strWorkPath = CServerFolders.getTempPublishFolder(m_svrData.getProperty("ProjectsDirBase"));
		File workPath = new File(strWorkPath);
		try {
			FileUtils.deleteDirectory(workPath);
		} catch (IOException e) {
			logger.warn(e.toString()); 
		}
	}
	private ServletContext scPublish;
	private DatabaseManager m_dbMgr;
	private ServerData  m_svrData;	
	private String m_strWorkingPath = "";
	private String strProjectsUrlBase = "";
	private String strProjectsDirBase = "";
	SessionManager sessMgr;
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
    	scPublish.log("WPSHost doGet function");
    }
    
    /**
     * Requests without PUBLISH in the query string are left untouched here. The boundary is read
     * from the Content-Type before any body line is consumed.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        PublishData pubData = new PublishData();
		pubData.m_request = request;
		pubData.m_response = response;
		
		if(isPublish(pubData.m_request.getQueryString()))
		{
			pubData.m_nTotalBytes = pubData.m_request.getContentLength(); 
			pubData.m_strBoundary = getBoundary(pubData.m_request.getContentType());
			PublishProcess(pubData);
		}
    }

    /**
     * A request counts as logged in only when its UID header equals the UID stored in the session
     * at login. The header value is kept in m_publisher for LogPubDetails.
     */
    private boolean checkSessionValidity(PublishData pubData) {
    	pubData.m_publisher = pubData.m_request.getHeader(strUserIdParam);
    	String user = (String)pubData.m_request.getSession().getAttribute(strUserIdParam);
    	if(pubData.m_publisher != null && user != null && user.equals(pubData.m_publisher))
    		return true;
    	return false;
	}

    private boolean checkFolderIdValidity(String folderId) {
    	if (FOLDER_ID_PATTERN.matcher(folderId).matches())
    		return true;
    	return false;
    }
    
	public void PublishProcess(PublishData pubData) {
		// A zero-length body is a ping, answered with 200 when the session is valid and 401
		// otherwise. A length of -1 (unknown) goes to the body branch.
		if(pubData.m_nTotalBytes == 0)
		{
			//ping for checking if file can be served.
			if(checkSessionValidity(pubData))
				OnPublishBegin(pubData);
			else
			{
				//respond with authentication challenge.
				pubData.m_response.setDateHeader("Expires", System.currentTimeMillis());
				pubData.m_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
		else
		{
			try
			{
				InputStream	istream = pubData.m_request.getInputStream();
				// The first body line decides the path: a line containing PUB_DETAIL: is a login,
				// and any other line is taken as the multipart boundary of an upload.
				String strUserDetail = CFileInputStream.readLine(istream);
				boolean bAllowedPublish = false;	
				if(strUserDetail != null && !strUserDetail.isEmpty() && strUserDetail.indexOf(strPubDetail)!= -1)
				{
					// Drops as many leading characters as the PUB_DETAIL: prefix has, so the
					// parameters must follow the prefix at the start of the line.
					HashMap<String, String> params = getParams(strUserDetail.substring(strPubDetail.length()));
					String strUserId = params.get(strUserIdParam);
					String strUserPwd = params.get(strPwdParam);
					String strToken = params.get(strTokenParam);
					String strIsSSO = params.get(strIsSSOParam);
					String strArea = params.get(strAreaParam);
					bAllowedPublish = isAllowedPublish(strUserId, strUserPwd, strIsSSO, strToken, strArea, pubData.m_request);
					if(bAllowedPublish)
					{
       					HttpSession session = pubData.m_request.getSession(true);
       					// The session gets a fresh id before generateSessionPublishPath uses
       					// session.getId() as its map key, so the key matches the id that later
       					// requests send.
       					pubData.m_request.changeSessionId();
						String sessId = sessMgr.generateSessionPublishPath(session.getId(), m_strWorkingPath, strArea);
						session.setAttribute(strUserIdParam,strUserId);
						session.setAttribute(strSessAttrPublish,"true");
						session.setAttribute("publish-id", sessId);
						OnPublishBegin(pubData);
					}
					else
					{
						pubData.m_response.setDateHeader("Expires", System.currentTimeMillis());
						pubData.m_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					}
				}
				else
				{
					// for further upload requests, checks if already logged in using session authentication
					if(checkSessionValidity(pubData))
					{
						// The next three lines of the part are read in order: the
						// content-disposition, the content type and the blank separator. After
						// them the stream sits at the part's data.
						String strContentDisposition = CFileInputStream.readLine(istream);
						InitPublish(strContentDisposition, pubData);
						//Read Content-Type (Ignore this line)
						CFileInputStream.readLine(istream);
						//Eat empty line
						CFileInputStream.readLine(istream);
						
						if (checkFolderIdValidity(pubData.m_folderId)) {
							//file upload case
							pubData.m_strSessionId = pubData.m_request.getSession().getId();
							if(!pubData.m_bTargetUrl)
								OnPublishFile(istream, pubData);
							else
								OnPublishEnd(istream, pubData);
						} else {
							logger.warn("Skipping folder with folderId:"+ pubData.m_folderId +" and content-disposition string:"+strContentDisposition);
						}
					}
					else
					{
						//login using session has expired, respond with authentication challenge.
						pubData.m_response.setDateHeader("Expires", System.currentTimeMillis());
						pubData.m_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);						
					}
				}
				// Any exception in the body branch is logged and turns into a 500 unless output
				// has already been committed.
				istream.close();
			}
			catch(Exception ioex)
			{
				logger.warn("", ioex);
				if(!pubData.m_response.isCommitted())
					pubData.m_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}		
		
	}
	/**
	 * Splits "NAME=value" pairs on ';' at the first '=', so values may contain '='. For example,
	 * "UID=jo; AREA=docs" yields UID "jo", AREA "docs", and empty PWD, TOKEN and ISSSO. Without
	 * AREA, the area is the server's default area. Unknown names are ignored, and a repeated name
	 * keeps its last value.
	 */
	private HashMap<String, String> getParams(String strUserData)
	{
		String strUserId = "";		
		String strUserPwd = "";		
		String strToken = "";
		String strIsSSO = "";
		String strArea = m_svrData.getDefaultAreaName();
		StringTokenizer st = new StringTokenizer(strUserData, ";");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			if(token == null)
				token = "";
			token = token.trim();
			int index = token.indexOf('=');
			if(index != -1)
			{
				String strParamName = token.substring(0, index);
				String strParamVal = token.substring(index+1);
				if(strParamName.equals(strUserIdParam))
					strUserId = strParamVal;
				else if(strParamName.equals(strPwdParam))
					strUserPwd = strParamVal;
				else if(strParamName.equals(strTokenParam))
					strToken = strParamVal;
				else if(strParamName.equals(strIsSSOParam))
					strIsSSO = strParamVal;
				else if(strParamName.equals(strAreaParam))
					strArea = strParamVal;
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(strUserIdParam, strUserId);
		params.put(strPwdParam, strUserPwd);
		params.put(strTokenParam, strToken);
		params.put(strIsSSOParam, strIsSSO);
		params.put(strAreaParam, strArea);
		return params;
	}
	/**
	 * Three ways to check identity: an SSO token checked with the msidp key, other SSO user data
	 * whose "sub" must match, or a user id and password. The msidp path with a matching token
	 * decides by role and returns at once. Every other path, once the user is verified, needs
	 * IsUserAllowedAccess for the area.
	 */
	private boolean isAllowedPublish(String strUserId, String strUserPwd, String strIsSSO, String strToken, String strArea, HttpServletRequest request)
	{
		boolean bAllowedPublish = false;
		boolean bAuthentic = false;
		
		if(strIsSSO.compareToIgnoreCase("true") == 0)
		{
			if(m_svrData.getProperty("isMSIDP").equalsIgnoreCase("1"))
			{
				String strTokenUser = AuthAgent.getUserFromToken(strToken, m_svrData.getProperty("msidpPrimaryKey"));
				bAuthentic = strUserId.equalsIgnoreCase(strTokenUser); 
				//for case when token sign verification is success:
				if(bAuthentic)
				{
					String roles_attribute = m_svrData.getProperty("msidpRoleAttribute");
					ArrayList<String> roles = AuthAgent.getRolesFromToken(strToken, roles_attribute);
					ArrayList<String> area = new ArrayList<String>();
					area.add(strArea);
					// The token's default admin user is allowed without a role lookup; otherwise
					// an empty or missing role list leaves publishing denied.
					if( AuthAgent.adfsDefaultAdminUser.equals(strTokenUser)) {
						bAllowedPublish = true;
					}
					else if (roles != null && roles.size() > 0) {
						bAllowedPublish = m_dbMgr.isRoleAllowedAccess(area, roles,3);
					}
					return bAllowedPublish;
				}
			}
			else
			{
				//get user_meta_data.
	    		JSONObject userData = AuthAgent.decodedUserData(strToken, m_svrData);
				if(userData != null)
					bAuthentic = strUserId.equalsIgnoreCase(userData.get("sub").toString()); 
			}
		}
		else
		{
			//check for WPS User
			bAuthentic = AuthAgent.AuthenticateUser(request, strUserId, strUserPwd, this.m_svrData, m_dbMgr);
		}
		
		// A mismatched or failed login leaves bAuthentic false, so false is returned.
		if(bAuthentic)
		{
			bAllowedPublish = m_dbMgr.IsUserAllowedAccess(strUserId, strArea, 3);
		}
		
		return bAllowedPublish;
	}
	
	
	/**
	 * An empty 200 keep-alive reply, used for pings and for a successful login.
	 */
	public void OnPublishBegin(PublishData pubData) {
		pubData.m_response.setContentLength(0);
		pubData.m_response.setContentType("text/html");
		pubData.m_response.addHeader("Connection","Keep-Alive");
		pubData.m_response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Parses a content-disposition line into pubData. For example, `Content-disposition:
	 * form-data; name="file"; filename="a.htm"; folderId="f1"; sessionid="12"` sets the filename
	 * to a.htm, the folder id to f1 and the session id to 12. A part named TargetURL needs no
	 * filename. The fields are reset first, so a value that is absent stays empty.
	 */
	public void InitPublish(String strContentDisposition, PublishData pubData) throws Exception
	{
		pubData.m_strFilePathName = "";
		pubData.m_folderId = "";
		pubData.m_bTargetUrl = false;
		pubData.m_strSessionId = "";
		int nStartPos = strContentDisposition.indexOf("Content-disposition");
		if(nStartPos != -1)
			nStartPos += "Content-disposition:".length();
		else 
			nStartPos = 0;
		StringTokenizer st = new StringTokenizer(strContentDisposition.substring(nStartPos), ";");
		if(st != null)
		{
			String strCurrentStr;
			while(st.hasMoreElements())
			{
				strCurrentStr = st.nextToken();
				int nIndexOfAssign = strCurrentStr.indexOf("=");
				if(nIndexOfAssign != -1)
				{
					String strValue = "", strParam="";
					strParam = strCurrentStr.substring(0, nIndexOfAssign);
					strValue	= strCurrentStr.substring(nIndexOfAssign+1);
					strParam = strParam.trim();
					strValue = strValue.trim();
					
					// A value that starts with a quote loses its first and last characters.
					if(strValue.length() > 0 && strValue.charAt(0) == '"') 
						strValue = strValue.substring(1, strValue.length()-1);

					if(strParam.equalsIgnoreCase("name"))
					{
						if(strValue.equalsIgnoreCase("TargetURL"))
							pubData.m_bTargetUrl = true;
					}
					else if(strParam.equalsIgnoreCase("filename"))
					{
						if(isValidFileName(strValue) )
							pubData.m_strFilePathName = strValue;
					}
					else if(strParam.equalsIgnoreCase("folderId"))
					{
						pubData.m_folderId = strValue;
					}
					else if(strParam.equalsIgnoreCase("sessionid"))
					{
						pubData.m_strSessionId = strValue;
					}
				}
			}
		}
		// A file part whose filename is missing or was rejected by isValidFileName throws.
		// PublishProcess catches this and answers with a 500.
		if(!pubData.m_bTargetUrl && (pubData.m_strFilePathName == null | pubData.m_strFilePathName.isEmpty()))
		{
			throw new Exception("invalid filename");
		}
		
		// When the sessionid names a known publish session, the client folder id is replaced by
		// that session's random id, which is created on first use; the same client id always gets
		// the same server id. With an unknown session the client's id is kept as is.
		SessionData sessData = sessMgr.getSessData(pubData.m_strSessionId);
		String folderId = "";
		if (sessData != null)
		{
			// map the client folder id to a server generated one
			folderId = sessData.folderIdMap.get(pubData.m_folderId);
			if (folderId == null || folderId.isEmpty())
			{
				folderId = getRandStringBounded();
				sessData.folderIdMap.put(pubData.m_folderId, folderId);
			}

			pubData.m_folderId = sessData.folderIdMap.get(pubData.m_folderId);
		}
	}

	/**
	 * Returns false at the first character from INVALID_CHARS; otherwise the name is valid unless
	 * its extension is jsp.
	 */
	private static boolean isValidFileName(String filename)
	{
		char substitute = '_';
		for(int i=0;i<INVALID_CHARS.length;i++){
			if(-1 != filename.indexOf(INVALID_CHARS[i])){
				filename = filename.replace(INVALID_CHARS[i], substitute);
				return false;
			}
		}
		return isNotJSP(filename);
	}
	
	/**
	 * The extension is the text after the last dot, taken only when that dot is not the first
	 * character. "page.JSP" gives "jsp", so the result is false.
	 */
	private static boolean isNotJSP(String fileName)
	{
		String format = "";
		int index = fileName.lastIndexOf(".");
		if(index > 0)
		{
			format = fileName.substring(index+1);
			format = format.toLowerCase();
		}
		return( format.compareToIgnoreCase("jsp") != 0);
	}

	/**
	 * Builds 16 random lowercase letters, used as server-side folder ids.
	 */
	private String getRandStringBounded()
	{
		int leftLimit = 97; // letter 'a'
	    int rightLimit = 122; // letter 'z'
	    int targetStringLength = 16;
	    Random random = new Random();
	    StringBuilder buffer = new StringBuilder(targetStringLength);
	    for (int i = 0; i < targetStringLength; i++) {
	        // nextFloat() is in [0,1), so the product with 26 lies in 0..25, giving 'a' through
	        // 'z'.
	        int randomLimitedInt = leftLimit + (int) 
	          (random.nextFloat() * (rightLimit - leftLimit + 1));
	        buffer.append((char) randomLimitedInt);
	    }
	    return buffer.toString();
	}
	
	/**
	 * Writes the part data to "<session folder>/<server folder id>/<filename>", creating parent
	 * folders as needed. It then replies with a short HTML page and a sessionid header. IO errors
	 * are only logged.
	 */
	public void OnPublishFile(InputStream istream, PublishData pubData)
	{		
		try
		{    
		    pubData.m_strFilePathName = sessMgr.getSessPath(pubData.m_strSessionId) + File.separator + pubData.m_folderId + File.separator + pubData.m_strFilePathName;
			File filePath = (new File(pubData.m_strFilePathName)).getParentFile();
			if(!filePath.exists())
				filePath.mkdirs();
			File uploadFile = new File(pubData.m_strFilePathName);
		
			// With no boundary, the whole remaining stream is the file content.
			if (pubData.m_strBoundary.isEmpty())
			{
				FileUtils.copyInputStreamToFile(istream, uploadFile);
			}
			else
			{
				FileOutputStream fileOutStream = new FileOutputStream(uploadFile);
				int nBufSize = 8 * 1024, nRead = 0;
				byte byteBuf[] = new byte[nBufSize];
				CircularArray fileData = new CircularArray(nBufSize);
				while((nRead = istream.read(byteBuf, 0, nBufSize)) > 0)
					fileData.Append(byteBuf, 0, nRead, fileOutStream);
			
				// The bytes fileData still holds after the stream ends are written only up to the
				// index from getTailInfoIndex. This cuts the trailing boundary lines off the file.
				if(fileData.getCurSize() > 0)
				{
					byteBuf = fileData.getCurBuff();
					int nLastSize = getTailInfoIndex(byteBuf, byteBuf.length, pubData);
					fileOutStream.write(byteBuf, 0, nLastSize);
				}
				fileOutStream.close();
			}
			String strResponse = "";
			pubData.m_response.setStatus(HttpServletResponse.SC_OK);
			strResponse = "<HTML><TITLE>Upload Status</TITLE><BODY><HR></BODY></HTML>";
			PrintWriter pwt = pubData.m_response.getWriter();
			pwt.println(strResponse);
			// println adds a line separator, so its length is counted in the content length.
			pubData.m_response.setContentLength(strResponse.length() + System.lineSeparator().length());
			pubData.m_response.setContentType("text/html");
			pubData.m_response.addHeader("Connection","Keep-Alive");
			pubData.m_response.addHeader("sessionid", pubData.m_strSessionId);
		}
		catch(IOException ioe)
		{
			logger.warn("", ioe);
		}
	}
	
	/**
	 * Returns how many leading bytes of the buffer are data. It looks back from nLastSize for the
	 * boundary, then for an earlier match, and uses the earlier one when found. It then looks back
	 * from there for CRLF, and that position becomes the length. With no boundary match, nLastSize
	 * is returned unchanged.
	 */
	public int getTailInfoIndex(byte[] fileByteLast, int nLastSize, PublishData pubData)
	{
		byte[] byteBoundary = getUTF8Byte(pubData.m_strBoundary);
		int nPos1 = CBytes.ReverseFind(fileByteLast, byteBoundary, nLastSize);
		int nPos2 = CBytes.ReverseFind(fileByteLast, byteBoundary, nPos1);
		int nPos = nPos2 >= 0? nPos2 : nPos1; 
		if(nPos >= 0)
		{
			nPos = CBytes.ReverseFind(fileByteLast, getUTF8Byte("\r\n"), nPos);
			nLastSize = nPos;
		}
		return nLastSize;
	}
	
	/**
	 * Returns null for null. It falls back to the platform charset if UTF-8 encoding throws.
	 */
	public static byte[] getUTF8Byte(String strData)
	{
		if(strData == null)
			return null;
		byte[] byteArr = null;
		try
		{
			byteArr = strData.getBytes("UTF-8");
		} 
		catch (Exception ex)
		{
			byteArr = strData.getBytes();
		}
		return byteArr;
	}
	
	/**
	 * The TargetURL part's body is the target URL. Its path, minus the projects URL base, is
	 * joined to the projects directory base. The target must resolve inside the session area's
	 * directories, or a 403 is sent and nothing moves. Otherwise the session's folder-id subfolder
	 * is moved there and publish details are logged.
	 */
	public void OnPublishEnd(InputStream istream, PublishData pubData)
	{
		try
		{
			ByteArrayOutputStream bufUrl = new ByteArrayOutputStream();	
			int nBufSize = 4 * 1024, nRead = 0;
			int nLastSize = -1;
			byte byteBuf[] = new byte[nBufSize];
			CircularArray fileData = new CircularArray(nBufSize);
			while((nRead = istream.read(byteBuf, 0, nBufSize)) > 0)
				fileData.Append(byteBuf, 0, nRead, bufUrl);
			if(fileData.getCurSize() > 0)
			{
				byteBuf = fileData.getCurBuff();
				nLastSize = getTailInfoIndex(byteBuf, byteBuf.length, pubData);
				bufUrl.write(byteBuf, 0, nLastSize);
			}
			byteBuf = bufUrl.toByteArray();
			bufUrl.close();
			String strbufUrl = new String(byteBuf, "UTF-8");
			URL url = new URL(strbufUrl);
			String strUrlPath = url.getPath();
			String strPhysicalPath = strProjectsDirBase + File.separator + strUrlPath.substring(strProjectsUrlBase.length());
			
			strPhysicalPath = strPhysicalPath.replace("/", File.separator);
			// the target must lie in the area the publisher signed in to, whose name ends the session's folder
			String strSessPath = sessMgr.getSessPath(pubData.m_strSessionId);
			String strArea = new File(strSessPath).getName();
			String strTarget = new File(strPhysicalPath).getCanonicalPath();
			// Both canonical area directories end with a separator, so a sibling whose name only
			// begins with the area directory name does not pass.
			if(!strTarget.startsWith(new File(strProjectsDirBase + CServerFolders.getAreaDir(strArea, false)).getCanonicalPath() + File.separator)
					&& !strTarget.startsWith(new File(strProjectsDirBase + CServerFolders.getAreaDir(strArea, true)).getCanonicalPath() + File.separator))
			{
				pubData.m_response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			MoveFiles(strSessPath + File.separator + pubData.m_folderId, strPhysicalPath, true);
			LogPubDetails(strPhysicalPath, pubData.m_publisher);
			pubData.m_response.setStatus(HttpServletResponse.SC_OK);
			PrintWriter pwt = pubData.m_response.getWriter();
			String strResponse = "<HTML><TITLE>Upload Status</TITLE><BODY><BR><HR></BODY></HTML>";
			pwt.println(strResponse);
			pubData.m_response.setContentLength(strResponse.length() + System.lineSeparator().length());
			pubData.m_response.setContentType("text/html");
			pubData.m_response.addHeader("Connection","Keep-Alive");
			pubData.m_response.addHeader("sessionid", pubData.m_strSessionId);
		}
		catch(IOException ioex)
		{
			logger.warn("", ioex);
		}
	}
	
	public boolean isPublish(String strQueryString)
	{
		if(strQueryString != null && strQueryString.indexOf("PUBLISH") != -1)
			return true;
		return false;
	}
	
	/**
	 * Copies each entry of the source folder into the destination, which is created if needed.
	 * Each source entry is deleted after its copy attempt, whatever the outcome, and then the
	 * source folder is removed. Copy and delete errors are logged, not thrown.
	 */
	public void MoveFiles(String strSourceDir, String strDestDir, boolean deleteSourceDir)
	{
		File destDir = new File(strDestDir);
		destDir.mkdirs();

		File sourceDir = new File(strSourceDir);

		File[]  sourceFiles = sourceDir.listFiles();

		for (int i = 0; i < sourceFiles.length; i++) 
		{
			String strDestFile = strDestDir + File.separator + sourceFiles[i].getName();
			File destFile = new File(strDestFile);
			try 
			{
				copy(sourceFiles[i], destFile);
			}
			catch (IOException ioe) 
			{
				String ioeStr = ioe.toString();
				logger.warn(""+ioeStr);
			}
			sourceFiles[i].delete();
		}
		
		//Clean cache
		try {
			FileUtils.deleteDirectory(sourceDir);
		} catch (IOException e) {
			logger.warn(e);
		}
	}
	
	/**
	 * Streams src into dst through a 1 KB buffer, overwriting dst.
	 */
	void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) 
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Writes the properties file with the current time and the publisher into the target folder;
	 * failures are only logged.
	 */
	private void LogPubDetails(String strDestDir, String strPublisher)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(strDestDir + File.separator + strPublishPropFile);
			Properties prop = new Properties();
			Format formatter = new SimpleDateFormat(strdateFormat);
			String strTime = formatter.format(new Date());
			prop.put(strPubPropTime, strTime);
			prop.put(strPubPropUser, strPublisher);
			prop.store(out, "Publish Details");
			out.close();
		}
		catch(Exception ex)
		{
			logger.warn("", ex);
		}
	}
	
	/**
	 * Returns the text after "boundary" and one more character up to the next comma or the end.
	 * For example, "multipart/form-data; boundary=xyz" gives "xyz". The result is empty when the
	 * header is null or has no boundary.
	 */
	public String getBoundary(String strContentType)
	{
		String strBoundary = "";
		if(strContentType == null)
			return strBoundary;
		int nStartPos = strContentType.indexOf("boundary");
		if(nStartPos != -1)
		{
			nStartPos += "boundary".length() + 1;
			int nLastPos = strContentType.indexOf(",", nStartPos);
			if(nLastPos == -1)
				nLastPos = strContentType.length();
			strBoundary = strContentType.substring(nStartPos, nLastPos);
		}
		return strBoundary;
	}
	
	
	/**
	 * Drops the publish session and its folder for the given servlet session id.
	 */
	public void remove(String sessId)
	{
		sessMgr.remove(sessId);
	}	
}
