/*
 * Authenticates users and records the result in the HTTP session through three entry points.
 * Authenticate handles a posted JSON login in one of two ways: it checks an access token with an
 * introspection endpoint (decodedUserData), or it checks a user/password pair with
 * AuthenticateUser against LDAP or the database. AuthenticateIDP handles an authorization-code
 * redirect: it exchanges the code for an access token and reads the token payload with
 * getUserFromToken and getRolesFromToken. On success, each path stores USER_ID, and grants an area
 * by setting AUTH_<area> to the user id. AuthFilter later compares these two attributes. Encrypt
 * and Decrypt form a reversible XOR codec used for the roles cookie.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.CsrfUtils;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthAgent
{
	private static final Logger LOGGER = Logger.getLogger( AuthAgent.class.getName() );
	
	private ServerData m_svrData;
	private DatabaseManager m_dbMgr;
	/**
	 * Fallback shown when authentication fails and the session holds no AUTH_ERR message.
	 */
	public static final String AUTH_ERROR_MESSAGE="Authentication failed due to invalid credentials. Enter your user name and password again.";
    public static final String AREA_ACCESS_DENIED = "No access to specified area";
    /**
     * Templates filled with String.format; callers escape the inserted text first.
     */
    public static final String REDIRECT_XML_RESPONSE = "<?xml version='1.0' encoding='UTF-8'?><redirect>%s</redirect>";
    public static final String ERROR_XML_RESPONSE = "<?xml version='1.0' encoding='UTF-8'?><error>%s</error>";
    /**
     * Key cycled character by character by Encrypt and Decrypt; changing it makes previously
     * issued roles cookies decode to different text.
     */
    private static final String CRYPT_CODE ="RoboHelp";
    /**
     * Static, so shared by every instance; AuthenticateIDP overwrites it with the DefAdminUid
     * property on each login and then uses it to skip the area role check.
     */
    public static String adfsDefaultAdminUser = "";    
	
	public AuthAgent(ServerData svrData, DatabaseManager dbMgr)
	{
		m_svrData = svrData;
		m_dbMgr = dbMgr;
	}	

	
    

    /**
     * Posts the token as form data to the issuer property plus "/v1/introspect", then parses the
     * whole response body as JSON; any failure, including an unreachable endpoint or a non-JSON
     * body, logs and returns null.
     */
    public static JSONObject decodedUserData(String jwtString, ServerData svrData){
    	    	    	
        JSONObject userData = null;
        HttpURLConnection connection = null;
        
            try {
            // Request introspection data
                String issuer = svrData.getProperty("oktaIssuer");
                URL url = new URL(issuer+"/v1/introspect");            
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod( "POST" );
                connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                connection.setUseCaches( false );
                connection.setDoOutput( true );

                String parameters = String.format("client_id=%s&token_type_hint=%s&token=%s", svrData.getProperty("oktaClientID"), "access_token", jwtString);
                // Send request							
                DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
                wr.writeBytes( parameters );
                wr.close();
            
                // Get response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while((line = rd.readLine()) != null) {
                response.append(line);
                // Lines are rejoined with '\r', which the JSON parser treats as whitespace.
                response.append('\r');
                }
                rd.close();
	 		  				
                String res = response.toString();    			
                userData = new JSONObject(res);
                // get throws when the key is absent, so a response without "sub" ends in the catch
                // and returns null; a non-null result therefore always carries sub.
                userData.get("sub").toString();
                           
            } catch( Exception e ) {
                LOGGER.error(e);
                return null;
            }
            finally
            {
                // Runs on success and on failure, releasing the connection either way.
                if( connection != null )
                {
                    connection.disconnect();
                }
            }
            return userData;
        }

		
		/**
		 * True whenever a "code" parameter is present, even if its value is empty.
		 */
		static boolean containsAuthenticationCode( HttpServletRequest httpRequest )
		{
			Map<String, String[]> httpParameters = httpRequest.getParameterMap();
				
			boolean containsCode = httpParameters.containsKey( "code" );
					
			return containsCode;
		}
		
		/**
		 * Completes an authorization-code login. It posts the code, PKCE verifier and client
		 * credentials to the configured token endpoint, takes the user id and roles from the
		 * returned access token, marks the session and then redirects. Any exception redirects to
		 * admin/index.html with the exception text in the error parameter.
		 */
		public void AuthenticateIDP(HttpServletRequest request, HttpServletResponse _response)
		{
			
			boolean bAuthentic = false;
            HttpURLConnection connection = null;            
            
            String strResponse = "";
            
            try
        	{
                // Without a code parameter the method returns at once and writes nothing to the
                // response.
                if (containsAuthenticationCode(request))
            	{
                	Map<String, String[]> httpParameters = request.getParameterMap();                	
                	String authCode = httpParameters.get("code")[0];
                	LOGGER.trace("code="+authCode);  
                    URL url = new URL( m_svrData.getProperty("msidpTokenAPI") );
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod( "POST" );
                    connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                    connection.setUseCaches( false );
                    connection.setDoOutput( true );
                	
                	// The verifier must already be in the session under challengeVerify; if it is
                	// absent, toString throws and the request ends in the error redirect.
                	String codeVerifier = request.getSession().getAttribute("challengeVerify").toString();
                	
                	String redirectURI = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+ request.getRequestURI();
                	

                    String parameters = String.format("client_id=%s&scope=%s&code=%s&redirect_uri=%s&grant_type=authorization_code&code_verifier=%s&client_secret=%s", m_svrData.getProperty("msidpClientID"), m_svrData.getProperty("msidpScope") , authCode , redirectURI, codeVerifier,m_svrData.getProperty("msidpClientSecret"));
                    LOGGER.trace("token url ="+ url);
                    
                    // Extra parameters are appended verbatim, so a non-empty value must begin with
                    // "&"; a null property appends the text "null".
                    parameters = parameters + m_svrData.getProperty("msidpParams");
  			                     
				    // Send request							
				    DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
				    wr.writeBytes( parameters );
				    wr.close();
				
				    // Get response
				    InputStream is = connection.getInputStream();
				    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				    StringBuilder response = new StringBuilder(); 
				    String line;
				    while((line = rd.readLine()) != null) {				    	
				      response.append(line);
				      response.append('\r');
				    }
				    rd.close();
			 		  				
          			String res = response.toString();
          			
          			JSONObject data = new JSONObject(res);
          			String token = data.get("access_token").toString();
          			// expires_in must be an integer number of seconds; any other value throws into
          			// the catch.
          			Integer expiryTime = Integer.parseInt(data.get("expires_in").toString());
          			LOGGER.trace("access_token received");
          			
          			// Null when the token's exp has passed or the payload lacks the configured
          			// primary-key claim.
          			String uid = getUserFromToken(token, m_svrData.getProperty("msidpPrimaryKey") );
                    LOGGER.trace("token primary key: "+uid);                    	
                    
                    
            		HttpSession sess = request.getSession();
            		// With a null uid the session is not marked, but the roles cookie and redirect
            		// below still run.
            		if ( uid != null )
            		{
            			sess.setAttribute( "USER_ID", uid);
            			// Runs after USER_ID is stored; the attributes carry over to the new
            			// session id.
            			request.changeSessionId();
            			
                		
            			if (expiryTime !=0){
            				// expires_in is the token lifetime in seconds
            				sess.setMaxInactiveInterval(expiryTime);            				
            			}
            		}
            		
            		CsrfUtils.generateAndSaveCsrfToken(request,_response);
            		
            		                  		
                LOGGER.trace(StringUtil.formatString("Successful Authentication response %s ", strResponse));

                 String configManagerAdminId = m_svrData.getProperty("DefAdminUid");
                 adfsDefaultAdminUser = configManagerAdminId;
                 String roles_attr = m_svrData.getProperty("msidpRoleAttribute");
                 String roles_attribute = "";
                 // The claim name defaults to "roles" when the property is null or empty.
                 if(roles_attr!=null && !roles_attr.equals(""))
                 	roles_attribute = roles_attr;
                 else roles_attribute = "roles";
   				
                 ArrayList<String> roles = getRolesFromToken(token, roles_attribute);
                 // Each role is followed by "####", e.g. [A, B] becomes "A####B####"; a null list
                 // gives an empty string.
                 String rolesStr = "";
                 if(roles!=null){
                 	for(String role:roles){
                 		rolesStr += role+"####";
                 	}

                 }   				

   				// Each character becomes a decimal XOR value followed by "$" (see Encrypt).
   				String encryptedCookieValue= Encrypt(rolesStr,"$");
   				Cookie rolesCookie = new Cookie("roles",encryptedCookieValue);               
                 _response.addCookie(rolesCookie); 
                 
           		HttpSession session = request.getSession();
    			String isImplicitGrantFlowEnabled = m_svrData.getProperty("isImplicitGrantFlowEnabled");
    			String strLoginOnly = (String)session.getAttribute("strSessLoginOnly");
    			
    			// Both values must be non-null or this throws into the catch; with "0" and "true"
    			// the token is handed to the admin page in the URL fragment, and the area check is
    			// skipped.
    			if(isImplicitGrantFlowEnabled.equals("0") && strLoginOnly.equals("true")){
    			 	_response.sendRedirect ("admin/index.html#access_token="+token);        
        			return;	
    			}
                
				// The session exists here because it was created above, so getSession(false) does
				// not return null.
				String requestedURL = (String) request.getSession(false).getAttribute("orgreq");
                if(requestedURL!=null){
                	String requestedAreaName = (String) request.getSession(false).getAttribute("AREA");
                	ArrayList<String> requestedAreas = new ArrayList<String>();
                	if(requestedAreaName != null && !requestedAreaName.equals("")){
                		requestedAreas.add(requestedAreaName);
                		// Access is granted to the configured default admin, or when the token
                		// roles allow access level 2 to the area; on success, AUTH_<area> holds
                		// the uid that AuthFilter compares with USER_ID.
                		if(adfsDefaultAdminUser.equals(uid) || m_dbMgr.isRoleAllowedAccess(requestedAreas, roles,2)){
                			sess.setAttribute(String.format("AUTH_%s", requestedAreaName), uid);
                			_response.sendRedirect(requestedURL);
                			return;
                		}                		                	
                	}
                }
                
                // Reached when there is no stored target URL, no area, or no access; it falls back
                // to the admin index.
                _response.sendRedirect (request.getContextPath()+CServerFolders.getAdminUrl()+"/index.html" ); 
            }
            return;
        	}
            
        	
	          catch(Exception e ) 
	          { 	        	  
	        	  try {			
						_response.sendRedirect ("admin/index.html?error="+e.toString());						
					} catch (IOException e1) {
						e1.printStackTrace();
					}	        	  
	        	  LOGGER.error(e);        	  
	              return;
	          }
        	finally
        	{
        		if( connection != null )
        		{
        			connection.disconnect();
        		}
        	}
		}
		
		/**
		 * Splits the JWT on dots and Base64url-decodes the payload, then reads the roles claim. An
		 * array claim adds each element; a single string claim adds that string; a missing claim
		 * gives an empty list. A malformed token gives null. A non-string array element also gives
		 * null, because the fallback cast in the ClassCastException handler then fails and the
		 * error propagates to the outer catch.
		 */
		protected static ArrayList<String> getRolesFromToken(String token,  String roles_attribute)
		{
			ArrayList<String> roles = new ArrayList<String>();
			try
			{
				String[] chunks = token.split("\\.");
	          
				Base64.Decoder decoder = Base64.getUrlDecoder();
	           
				// The decoded header is discarded; decoding still throws on invalid Base64,
				// rejecting such tokens.
				new String(decoder.decode(chunks[0]));
	           
				String payload = new String(decoder.decode(chunks[1]));                 			
              
              
				JSONObject userData = new JSONObject(payload);
				if (userData.has(roles_attribute)){
				try{
					JSONArray jsonArray = (JSONArray) userData.get(roles_attribute);
					Iterator<Object> iterator = jsonArray.iterator();
					while (iterator.hasNext()) {
						String x = (String)iterator.next();
						roles.add(x);                                                    
     
					}
				 }
                 catch(ClassCastException e)
                 {
                	 String singleRole = (String) userData.get(roles_attribute);
                     roles.add(singleRole);
                 }
                 catch(Exception ex)
                 {
                	 LOGGER.error(ex);
                 }
				}
				return roles;
			 

           }catch( Exception ex ) 
           {
			LOGGER.error(ex);
			return null;
           }
     }

		
		/**
		 * Decodes the JWT payload the same way, outside the try, so a malformed token throws to
		 * the caller. Returns null when exp is in the past, or when exp or the primary-key claim
		 * is missing or unreadable.
		 */
		protected static String getUserFromToken(String token,  String primaryKey)
		{
			String[] chunks = token.split("\\.");
            
			Base64.Decoder decoder = Base64.getUrlDecoder();
           
			new String(decoder.decode(chunks[0]));
           
			String payload = new String(decoder.decode(chunks[1]));                 			
          
          
			JSONObject userData = new JSONObject(payload);
            try
            {
                            	
                
            	int tokenExpiryTime = Integer.parseInt(userData.get("exp").toString());
                	
                
                LOGGER.trace("token expiry time:  "+tokenExpiryTime +" curTime: "+ System.currentTimeMillis());
                // exp is in seconds and the clock is in milliseconds, so the clock is divided by
                // 1000; e.g. exp 1000 with a clock of 1001000 ms gives 1001 s, so the token is
                // expired.
                if (tokenExpiryTime < (System.currentTimeMillis() /1000))
                {
                   	return null;
                }
                else
                {
                    return userData.get(primaryKey).toString();
                }
           
            } 
            catch( Exception ex ) 
            {
        		LOGGER.error(ex);
        		return null;
            }
		}
		
		/**
		 * Reads the posted JSON. If isOkta is "true", the token is introspected; if isOkta is
		 * absent, or the token branch throws, login.user and login.password are checked instead.
		 * Any other isOkta value fails authentication. On success the method writes a redirect XML
		 * response; otherwise it writes an error XML response. Exceptions are only logged, leaving
		 * the response empty.
		 */
		public void Authenticate(HttpServletRequest request, 
				HttpServletResponse response) throws IOException
		{
			
			try
			{
				DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
				dfactory.setNamespaceAware(true);
				boolean bAuthentic = false;
				String uid = "";
				String pwd = "";
				long expiryTime = 0;
								
				String postData = StringUtil.convertStreamToString(request.getInputStream());
				if (LOGGER.isTraceEnabled() ){
					LOGGER.trace("Authentication request data received");
				}
				JSONObject jsonObject = new JSONObject(postData);
				try{
					String isOkta = jsonObject.get("isOkta").toString();
					if(isOkta.equals("true")){
						String accessToken =jsonObject.get("access_token").toString();
						JSONObject userData = decodedUserData(accessToken,m_svrData);
						if(userData!=null){
							uid = userData.get("sub").toString();
							
							// exp is an absolute time in seconds; the success branch turns it into
							// the remaining lifetime.
							expiryTime = Integer.parseInt(userData.get("exp").toString());
							bAuthentic = true;
							pwd="";
						}
						else{
							bAuthentic = false;
						}
					}
				}
				catch(Exception ex){
					JSONObject loginData = new JSONObject(jsonObject.get("login").toString());
					uid = loginData.getString("user");
					pwd = loginData.getString("password");
					bAuthentic = AuthenticateUser(request, uid, pwd, m_svrData, m_dbMgr);
				}
				
				if (bAuthentic)
				{
					if ( LOGGER.isDebugEnabled() )
						LOGGER.debug("Authentication successful.");
					HttpSession  sess = request.getSession();
					request.changeSessionId();
					if (expiryTime !=0)
						sess.setMaxInactiveInterval((int) (expiryTime - (System.currentTimeMillis()/1000)));
					String strQuery =request.getQueryString();
					CUrlQueryStr curlQuery =new CUrlQueryStr(strQuery);
					// When the query carries a value under the empty parameter name, that
					// parameter is removed and the rest of the request URL becomes the stored
					// target.
					String topicURL=curlQuery.getParamValue("");
					if(topicURL !=null && !topicURL.isEmpty())
					{
						topicURL=request.getRequestURL().toString();
						curlQuery.delParam("");
						topicURL=topicURL+"?"+curlQuery.getUrl();
						sess.setAttribute("orgreq", topicURL);
					}
					sess.setAttribute("USER_ID", uid);
					String strOrgReq = (String)sess.getAttribute("orgreq");
					
					// A missing target, or one pointing at an index.html page, goes to the admin
					// index with no area check.
					if (strOrgReq==null || strOrgReq.indexOf("/index.html")!=-1)
					{
						String strContextPath =  request.getContextPath();
						sess.setAttribute("orgreq", strContextPath +CServerFolders.getAdminUrl()+"/index.html");
					}
					else
					{
						// This target is answered at once, without an area check and before the
						// CSRF token is generated.
						if (strOrgReq.indexOf("fxReports/index.jsp")!=-1)
						{
							String strResponse=String.format(AuthAgent.REDIRECT_XML_RESPONSE, CUrlQueryStr.escape(strOrgReq));
							ServerCOMUtils.WriteJSONtoResponseFromXML(response,strResponse);
							return;
						}
						boolean bAllowed=false;
						String strAreaName=(String)sess.getAttribute("AREA");
						// The area comes first from the session, where AuthFilter stores it, and
						// otherwise from the query string; with neither, access is denied.
						if(strAreaName ==null)
							strAreaName =ServerUtils.getAreaFromQuery(curlQuery);
						if(strAreaName!=null)
							bAllowed = m_dbMgr.IsUserAllowedAccess(uid, strAreaName,2);
						if(!bAllowed)
						{
							String strResponse=String.format(AuthAgent.ERROR_XML_RESPONSE, EscapeText.forXML(AuthAgent.AREA_ACCESS_DENIED));
							ServerCOMUtils.WriteJSONtoResponseFromXML(response,strResponse);
							return;
						}
							
						// Pairs the area with the user id; AuthFilter accepts the session only
						// while this value equals USER_ID.
						sess.setAttribute(String.format("AUTH_%s", strAreaName ), uid);
					}
					String strResponse=String.format(AuthAgent.REDIRECT_XML_RESPONSE, CUrlQueryStr.escape((String) request.getSession().getAttribute("orgreq")));
					// Generated before the response body is written, so it can go out with this
					// response.
					CsrfUtils.generateAndSaveCsrfToken(request, response);
					ServerCOMUtils.WriteJSONtoResponseFromXML(response,strResponse);
					if ( LOGGER.isTraceEnabled() )
						LOGGER.trace(StringUtil.formatString("Successful Authentication response %s ", strResponse));
	
				}
				else
				{
					HttpSession sess = request.getSession();
					String errCode=(String)sess.getAttribute("ERR_CODE");
					String strResponse;
					// AuthenticateUser stores ERR_CODE as an empty-string flag when the database
					// is not connected; that flag selects the database message.
					if ( errCode!=null && errCode.equals(""))
					{
						strResponse = String.format(AuthAgent.ERROR_XML_RESPONSE,
								EscapeText.forXML("Unable to connect to database. Kindly refer tomcat logs for details."));
					}
					else
					{
						// AUTH_ERR is set by a failed LDAP login; otherwise the default message is
						// used.
						String errMsg = (String)sess.getAttribute("AUTH_ERR");
						if (errMsg == null || errMsg.isEmpty())
							errMsg = AuthAgent.AUTH_ERROR_MESSAGE;
						strResponse = String.format(AuthAgent.ERROR_XML_RESPONSE, EscapeText.forXML(errMsg));
					}
					
					ServerCOMUtils.WriteJSONtoResponseFromXML(response,strResponse);
					if ( LOGGER.isDebugEnabled() )
						LOGGER.debug(StringUtil.formatString("Authentication failed with response -> ",strResponse));
				}
			}
			catch(Exception ex)
			{       	
				LOGGER.error("", ex);
			}
		}

	
	/**
	 * Returns false for a null or empty user or password. If the authtype property is "ldap" (any
	 * case), success means Lookup.authenticateUser did not throw. Otherwise the password hash is
	 * checked against the database when it is connected. When it is not connected, the method sets
	 * the ERR_CODE flag and fails. A null authtype throws to the caller.
	 */
	public static boolean AuthenticateUser(HttpServletRequest request, String uid, String pwd,ServerData svrData,DatabaseManager dbMgr)
	{
			boolean bAuthentic = false;			
			 Lookup ldap = null;
			 String strAuthType = svrData.getProperty("authtype");
			
			if (uid == null || uid.isEmpty() ||  pwd == null || pwd.isEmpty())
			{
				bAuthentic = false;
				if ( LOGGER.isDebugEnabled() )
					LOGGER.debug(StringUtil.formatString("Username or password is empty",StringUtil.isEmpty(uid),
							StringUtil.isEmpty(pwd)));
			}
			else if (strAuthType.equalsIgnoreCase("ldap") )
			{
				String strLdapUrl = svrData.getProperty("ldapURL");
         	   	String strUserSearchBase = svrData.getProperty("usersearchbase");
         	   	String strRoleSearchBase = svrData.getProperty("rolesearchbase");
         	   	String strLdapUidKey = svrData.getProperty("useridkey");
         	   	String strRoleKey = svrData.getProperty("rolename");
         	   	String strDefAdmin = svrData.getProperty("DefAdminUid");
         	   	String strDefAdminPassword = svrData.getProperty("DefAdminPwd");
         	   	
         	   	// Assumed true and cleared only if the LDAP lookup or bind throws.
         	   	bAuthentic = true;
         	   	try
         	   	{
         	   		ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey,
              	   		strRoleSearchBase, strRoleKey, strDefAdmin, strDefAdminPassword);
         	   		ldap.authenticateUser(uid, pwd);
         	   	}
         	   	catch(Exception e)
         	   	{
         	   		bAuthentic = false;
         	   		HttpSession sess = request.getSession();
             		sess.setAttribute("AUTH_ERR","Authentication failed due to invalid credentials. Enter your user name and password again.");
         	   		LOGGER.trace("", e);
         	   	}
			}
			else if (dbMgr.isConnected() )
         	{
				String strPwdHash = Hash.getHashText(pwd );
				bAuthentic = dbMgr.AuthenticateFromDb(uid, strPwdHash);
         	}
         	else
         	{
         		bAuthentic = false;
         		HttpSession sess = request.getSession();
         		sess.setAttribute("ERR_CODE","");
         	}	        			
			
			return bAuthentic;
	}
	
	/**
	 * XORs each character with the key character at the same index modulo the key length, and
	 * writes the result in decimal followed by the separator. E.g. 'a' (97) at index 0 against 'R'
	 * (82) gives 51, written as "51$". Null input returns null; an empty string returns "".
	 */
	public static  String Encrypt(String strPlain, String separator)
	{
        if(strPlain==null)
            return strPlain;

        StringBuffer strEncrypted = new StringBuffer("");
        int nKeyLength = CRYPT_CODE.length();
        for(int i=0;i<strPlain.length();i++)
        {
            char token = strPlain.charAt(i);
            int nEncryptedVal = (int)token ^ (int)CRYPT_CODE.charAt(i%nKeyLength);
            strEncrypted.append(String.format("%d"+separator,nEncryptedVal));
        }
        
        return strEncrypted.toString();
    }

    /**
     * Reverses Encrypt: it splits on the separator characters, parses each number and XORs it with
     * the key character for its position; e.g. "51$" gives 51 ^ 82 = 97, 'a'.
     */
    public static  String Decrypt(String strCrypt, String separator)
    {
        if(strCrypt==null)
            return strCrypt;

        StringBuffer decrypted = new StringBuffer("");
        
        StringTokenizer st = new StringTokenizer(strCrypt, separator);
        int i=0;
        int nKeyLength = CRYPT_CODE.length();
        while (st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            if(!(token==null || token.isEmpty()))
            {
                token = token.trim();
                try
                {
                    int nEncryptedVal = Integer.parseInt(token);
                    char decryptedChar = (char)(nEncryptedVal ^ (int)CRYPT_CODE.charAt(i%nKeyLength));
                    decrypted.append(decryptedChar);
                }
                catch(Exception ex){
            		if(LOGGER.isEnabledFor(Level.DEBUG))
            		LOGGER.debug("",ex);
            	}
                // The key index advances even when a token fails to parse, so later characters
                // stay aligned with the key.
                i++;
                continue;
            }
        }
        return decrypted.toString();
    }
	
}
