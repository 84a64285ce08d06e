/*
 * Holds the string keys that name user, rating, comment and status fields in output. strToicRating
 * and strRating share the value "rating", and strUserField has the same "userid" text as
 * ServerInputParameter.strUserID.
 */
package adobe.robohelp.server.collaboration;

public class COutputFields {
	
	public static final String strUserInformation = "userinformation";
	
	public static final String strUserField = "userid";
	
	public static final String strAdminRights  = "admin";
	
	public static final String strUserFirstName = "firstName";
	
	public static final String strUserLastName = "lastName";
	
	public static final String strEmailID ="email";
	
	public static final String strToicRating ="rating";
	
	public static final String strToicRatings ="ratings";
	
	public static final String strLocation ="location";
	
	public static final String strRating ="rating";
	
	public static final String strCount ="count";
	
	public static final String strLastModifiedDate = "lastModifiedDate";
	
	public static final String strStatus = "status";
	
	public static final String strSendComment = "sendComment";
	
	public static final String strCommentList = "commentlist";
	
	public static final String strCommentID = "commentId";
	
	public static final String strComment = "comment";

}
