package adobe.robohelp.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A token is sent as a cookie, echoed by the client in the X-CSRF-Token header and, once a user is
 * logged in, also kept in the session.
 */
public class CsrfUtils {
	
	private static final Logger logger = Logger.getLogger(CsrfUtils.class.getName());
	private static SecureRandom randomTokenGenerator;


	/**
	 * This must run before generateAndSaveCsrfToken. Until then randomTokenGenerator is null and
	 * token generation throws.
	 */
	public static void initRandomTokenGenerator() {
		randomTokenGenerator = new SecureRandom();
	}
	
	public static void generateAndSaveCsrfToken(HttpServletRequest request, HttpServletResponse response) {
		// generate a random number (20 bytes in size) using SecureRandom class
		byte[] bytes = new byte[20];
	    randomTokenGenerator.nextBytes(bytes);
	    
	    // fetch the current system time and append it to the user id
	    LocalDateTime todayDateTime = LocalDateTime.now();
	    int hour = todayDateTime.getHour();
	    int minute = todayDateTime.getMinute();
	    int seconds = todayDateTime.getSecond();
	    int nanos = todayDateTime.getNano();
	    // The time parts are not zero-padded, for example "9:5:3:120000000".
	    String timeString = (String.valueOf(hour)) + ":" + (String.valueOf(minute)) + ":" + (String.valueOf(seconds)) + ":" + (String.valueOf(nanos));

	    // fetch the user id from the session object and create a new string by appending the timestamp
	    String strUserName = (String)request.getSession().getAttribute("USER_ID");
	    String userName = "";
	    // The literal string "null" is treated like a missing user.
	    if (strUserName != null && !strUserName.equals("") && !strUserName.equals("null")) {
	    	userName += strUserName;
	    }
	    
	    String userWithTimeStamp = userName+timeString;
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    
	    // create an output stream and encode the created string and append it to the random number created above
	    try {
			outputStream.write(bytes);
			// getBytes uses the platform default charset.
			outputStream.write(userWithTimeStamp.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // The token is 20 random bytes followed by the user and time. It is URL-safe Base64
	    // without padding, so it fits in a cookie and a header. The 20 bytes alone encode to 27
	    // characters.
	    byte [] anti_csrf_token_byte_array= outputStream.toByteArray( );
	      
	    // convert the output stream to a string and set it as the csrf token which gets sent back to the client
	    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
	    // URL-safe encoding
	     String anti_csrf_token = encoder.encodeToString(anti_csrf_token_byte_array);
		
		// Add the anti-csrf token to Cookies in the response object

		 Cookie anti_csrf_cookie = new Cookie ("X-anti-csrf-cookie",anti_csrf_token);
		 response.addCookie(anti_csrf_cookie);
	    
	    
	    // check if the user is logged in and if yes, add anti-csrf token to session
	    if (strUserName != null && !strUserName.equals("") && !strUserName.equals("null"))	{
			// add the anti-csrf token to session before sending back to client
			addTokenToSession(request,anti_csrf_token);
	    }
		
	}
	
	private static void addTokenToSession(HttpServletRequest request, String anti_csrf_token) {
		request.getSession().setAttribute("strSessAntiCsrfToken", anti_csrf_token);
	}
	

	/**
	 * A return of true means reject. getSession creates a session when none exists.
	 */
	public static boolean isCsrfRequest(HttpServletRequest request,HttpServletResponse response) {
		String anti_csrf_cookie_from_request_object = fetchAntiCsrfCookieFromRequestCookies(request);
		
		/* The request is accepted only when the anti-csrf-tokens from the request header,
		 * the cookie and the session are all present, non-empty and equal.
		*/
		String anti_csrf_token_from_request_header = request.getHeader("X-CSRF-Token");
		if(anti_csrf_token_from_request_header!=null && anti_csrf_cookie_from_request_object!=null){
			if (request.getSession().getAttribute("strSessAntiCsrfToken") != null) {
				String token_from_session = (String)request.getSession().getAttribute("strSessAntiCsrfToken");
				if(!token_from_session.isEmpty() && !anti_csrf_cookie_from_request_object.isEmpty() && !anti_csrf_token_from_request_header.isEmpty() && token_from_session.equals(anti_csrf_token_from_request_header) && token_from_session.equals(anti_csrf_cookie_from_request_object)){
					 return false;
				}
			}
		}
			logger.debug("Unequal anti-csrf-token values");
			return true;
	}

	/**
	 * This returns the first matching cookie's value, or null when the cookie is absent. An empty
	 * value returns "", which both checks reject.
	 */
	public static String fetchAntiCsrfCookieFromRequestCookies(HttpServletRequest request) {
		String anti_csrf_cookie_value = "";
	    Cookie[] cookies = request.getCookies();
	    if (cookies != null) {
	      for (int i = 0; i < cookies.length; i++) {
	        Cookie cookie = cookies[i];
	        if (cookie.getName().equals("X-anti-csrf-cookie")) {
	        	anti_csrf_cookie_value = cookie.getValue();
	        	return anti_csrf_cookie_value;
	        }
	      }
	    }
	    return null;
	}
	
	public static boolean isLoginCsrfRequest(HttpServletRequest request, HttpServletResponse response){
		/* Before login only the anti-csrf-tokens from the cookie
		 * and the request header are compared.*/
		//fetch anti-csrf-token  from cookie
		String anti_csrf_cookie_from_request_object = fetchAntiCsrfCookieFromRequestCookies(request);
		
		String anti_csrf_token_from_request_header = request.getHeader("X-CSRF-Token");
		if(anti_csrf_token_from_request_header!=null && anti_csrf_cookie_from_request_object!=null){
			if(!anti_csrf_cookie_from_request_object.isEmpty() && !anti_csrf_token_from_request_header.isEmpty()){
				if(anti_csrf_cookie_from_request_object.equals(anti_csrf_token_from_request_header)){
					return false;
					}				
				}
			}
		logger.debug("Unequal anti-csrf-token values before login");
		return true;
		
	}

}
