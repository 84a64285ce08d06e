/*
 * Stores per-user topic ratings in TUserTopicRating and keeps one average row per topic in
 * TAvgTopicRating, keyed by a combined help ID and a topic URL. Writing a rating replaces the
 * caller's row, then recomputes that topic's average: the old average row is deleted, all user
 * rows for the topic are aggregated, and a fresh average row is inserted. Read methods return
 * either one integer or an XML "ratings" document built with a StAX writer into a string. Every
 * method takes its own connection from the request's DatabaseManager and closes it in a finally
 * block, so the steps of a write are separate database operations. Any failure is logged through
 * the request and rethrown as RHSException with a code specific to the operation.
 */
package adobe.robohelp.server.collaboration.agents.topicrating;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;
import adobe.robohelp.server.xmlReqResFramework.RHSException;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stateless holder of static methods; all database access goes through the DatabaseManager carried
 * by each request.
 */
public class TopicRatingDatabaseManager{
	
	
	/**
	 * Builds the key by plain concatenation in the order app, publication, help, e.g. "A", "P",
	 * "H" gives "APH"; throws code 20001 if any part fails ServerUtils.isStringValid.
	 */
	public static String getHelpID(String strAppID, String strPubID, String strHelpID)throws RHSException{
		String strHelpUniqueID = null;		
		if (ServerUtils.isStringValid(strAppID) && ServerUtils.isStringValid(strPubID) && ServerUtils.isStringValid(strHelpID))
		{
			strHelpUniqueID = strAppID + strPubID + strHelpID;
		}
		else
		{
			throw new RHSException(20001);
		}
		return strHelpUniqueID;			
	}
	
	/**
	 * Returns 0 when the current user has no row for this help ID and topic; if several rows
	 * match, only the first one read is used.
	 */
	public static int getUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL) throws RHSException {
		int iRating=0;
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String strQuery = "Select * from TUserTopicRating where helpID=? AND topicURL=? AND userID=?";
		try {
			conn= m_dbMgr.GetConnection();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);
			stmt.setString(3, request.getUserID());
			rs= stmt.executeQuery ();
			if(null!=rs && rs.next()){
				iRating=rs.getInt("rating");
			}
			
		}catch (Exception ex) {
			// Only the exception's text reaches the log; callers see just code 20000.
			request.log(ex.toString());
			throw new RHSException(20000);
		}
		finally
		{
			// Runs on success and failure alike, closing in the reverse order of opening.
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		
		return iRating;
	}
	
	
/**
 * The date filter applies only when strLastModified is valid; otherwise every rating by this user
 * under the help ID is returned.
 */
public static String getUserRatingSinceLastModified(RHPostRequestResponseCommand request, String strHelpUniqueID, String strLastModified)throws RHSException{
  StringWriter buffer = new StringWriter();
  DatabaseManager m_dbMgr=request.getDatabaseManager();
  Connection conn = null;
  PreparedStatement stmt=null;
  ResultSet rs=null;
  String strQuery = null;
  if(ServerUtils.isStringValid(strLastModified))
     strQuery = "Select * from TUserTopicRating where helpID=? AND userID=? AND lastModifiedDate>=?";
  else
  	strQuery = "Select * from TUserTopicRating where helpID=? AND userID=?";
  try 
  {
     conn= m_dbMgr.GetConnection();
     stmt=conn.prepareStatement(strQuery);
     stmt.setString(1, strHelpUniqueID);
     stmt.setString(2, request.getUserID());
     // Must use the same check as the query choice above, because the third placeholder exists
     // only in the filtered query.
     if(ServerUtils.isStringValid(strLastModified))
        stmt.setString(3, strLastModified);
     rs= stmt.executeQuery ();
			
     if(null!=rs)
     {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = xof.createXMLStreamWriter(buffer);
        // Ratings collection
        writer.writeStartElement("ratings");
			  // LastModifiedDate
	   ServerUtils.writeLongAttribute(writer,"lastModifiedDate",(new Date()).getTime());
        // Writes one rating element per row, with the topic URL as location and the stored integer
        // rating.
        while (rs.next())
        {
           // Rating of a single topic
           writer.writeStartElement("rating");
           ServerUtils.writeStringAttribute(writer,"location",rs.getString("topicURL"));
           ServerUtils.writeIntAttribute(writer,"rating",rs.getInt("rating"));
           writer.writeEndElement();
        }
        writer.writeEndElement();
        // Flushing before close makes sure the buffer holds the whole document before toString is
        // read below.
        writer.flush( );  writer.close( );
      }
    }
catch (Exception ex) 
{  
request.log(ex.toString());
throw new RHSException(20000);
} 
finally
{
DBUtils.closeResultSet(rs);
DBUtils.closeStatement(stmt);
DBUtils.closeConnection(conn);
}    
return buffer.toString();
}

	/**
	 * Runs in order delete, insert, recompute, each on its own connection; if the insert fails,
	 * the user's previous row has already been deleted and the average is not recomputed.
	 */
	public static void setUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL,int rating)throws RHSException{
		
		DeleteUserRating(request, strHelpUniqueID, strTopicURL);//Remove the previous rating if any
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String strQuery = "Insert into TUserTopicRating (helpID,topicURL,userID,rating,lastModifiedDate) Values (?,?,?,?,?)";
		try {
			conn= m_dbMgr.GetConnection();
			// One timestamp in milliseconds is used for the new row's lastModifiedDate.
			java.util.Date d = new java.util.Date();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);
			stmt.setString(3, request.getUserID());
			stmt.setInt(4, rating);
			// Derby and Oracle get the timestamp as a BigDecimal, other databases as a long; the
			// reads in UpdateAvgUserRating and getAvgUserRating mirror this split.
			if(m_dbMgr.isDerbyDB() || m_dbMgr.isOracleDB()){
				java.math.BigDecimal bigdec =
					   java.math.BigDecimal.valueOf(d.getTime());
			 	stmt.setBigDecimal(5, bigdec);
			}
			else 
				stmt.setLong(5, d.getTime());
			stmt.execute();
		}catch (Exception ex) {
			request.log(ex.toString());
			throw new RHSException(20004);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		
		// Called after the insert so the new rating is part of the recomputed average.
		UpdateAvgUserRating(request, strHelpUniqueID, strTopicURL);
	}
	
	/**
	 * Deletes the old average first, so this path leaves a single average row for the topic, then
	 * aggregates every user's rating for it.
	 */
	private static void UpdateAvgUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL)throws RHSException{
				
		DeleteAvgTopicRating(request, strHelpUniqueID, strTopicURL);//Remove the previous average if any
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String strQuery =null;
		
		// The aggregate query yields one row: the rating sum, the number of ratings and the latest
		// user modification time.
		strQuery = "Select SUM(rating) as ratingsum,COUNT(rating) as avgcount,MAX(lastModifiedDate) as maxdate from TUserTopicRating where helpID=? AND topicURL=?";
		try {
			conn= m_dbMgr.GetConnection();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);
			
			rs= stmt.executeQuery ();
			
			if(null!=rs && rs.next()){
				// The sum is widened to double so the division below is floating point: ratings 4
				// and 5 give 9.0 / 2 = 4.5 rather than 4.
				double sumRating=rs.getInt("ratingsum");
				int avgCount=rs.getInt("avgcount");
				
				long MaxDate=0;
				// After a successful insert in setUserRating the count includes that new row.
				double avgRating=sumRating/avgCount;
				
				// The latest date is read as BigDecimal on Derby and Oracle, matching how
				// setUserRating wrote it.
				if(m_dbMgr.isDerbyDB() || m_dbMgr.isOracleDB()){
					java.math.BigDecimal bigdec = rs.getBigDecimal("maxdate");
					MaxDate = bigdec.longValue();
				}
				else 
					MaxDate=rs.getLong("maxdate");
				
				// Runs while this method's result set and connection are still open;
				// AddAvgUserRating opens a second connection of its own.
				AddAvgUserRating(request, strHelpUniqueID,strTopicURL,avgRating,avgCount,MaxDate);
			}
			
		}catch (Exception ex) {
			request.log(ex.toString());
			throw new RHSException(20006);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}
	
	
/**
 * Inserts one average row; the average's last-modified date is the newest user rating date passed
 * in, not the current time.
 */
private static void AddAvgUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL,double avgRating,int avgCount,long maxDate)throws RHSException{
						
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		String strQuery = "Insert into TAvgTopicRating (helpID,topicURL,rating,usercount,lastModifiedDate) Values (?,?,?,?,?)";
		try {
			conn= m_dbMgr.GetConnection();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);	
			// Parameters 3 and 5 are bound below according to the database type, so the order of
			// binding here does not follow the column order.
			stmt.setInt(4, avgCount);
			if(m_dbMgr.isDerbyDB() || m_dbMgr.isOracleDB()){
				// BigDecimal.valueOf(double) uses the double's shortest decimal form, so 4.5 is
				// stored as 4.5.
				java.math.BigDecimal bigdec =java.math.BigDecimal.valueOf(avgRating);
				stmt.setBigDecimal(3, bigdec);
				
				java.math.BigDecimal bigdec1 =java.math.BigDecimal.valueOf(maxDate);
				stmt.setBigDecimal(5, bigdec1);
			}
			else 
            {
                stmt.setDouble(3, avgRating);
                stmt.setLong(5, maxDate);
            }   
				
			stmt.execute();
		}catch (Exception ex) {
			request.log(ex.toString());
			throw new RHSException(20008);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}
	
	
	
	/**
	 * Removes every average row for this help ID and topic regardless of user; deleting nothing is
	 * not an error.
	 */
	private static void DeleteAvgTopicRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL) throws RHSException {
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String strQuery = "Delete from TAvgTopicRating where helpID=? AND topicURL=?";
		try {
			conn= m_dbMgr.GetConnection();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);
			stmt.execute();
		}catch (Exception ex) {
			request.log(ex.toString());
			throw new RHSException(20007);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}
	
	/**
	 * Removes only the current user's rows for this help ID and topic, leaving other users'
	 * ratings in place.
	 */
	private static void DeleteUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strTopicURL) throws RHSException {
		DatabaseManager m_dbMgr=request.getDatabaseManager();
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String strQuery = "Delete from TUserTopicRating where helpID=? AND topicURL=? AND userID=?";
		try {
			conn= m_dbMgr.GetConnection();
			stmt=conn.prepareStatement(strQuery);
			stmt.setString(1, strHelpUniqueID);
			stmt.setString(2, strTopicURL);
			stmt.setString(3, request.getUserID());
			stmt.execute();
		}catch (Exception ex) {
			request.log(ex.toString());
			throw new RHSException(20003);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}
	
	/**
	 * Returns the topic averages for a help ID as XML, optionally only those whose average row
	 * changed at or after strLastModified.
	 */
	public static String getAvgUserRating(RHPostRequestResponseCommand request, String strHelpUniqueID, String strLastModified)throws RHSException{
	  
	  StringWriter buffer = new StringWriter();
      DatabaseManager m_dbMgr=request.getDatabaseManager();
      Connection conn = null;
      PreparedStatement stmt=null;
      ResultSet rs=null;
      String strQuery =null;	
      if(ServerUtils.isStringValid(strLastModified))
      	strQuery = "Select * from TAvgTopicRating where helpID=? AND lastModifiedDate>=?";
      else
      	strQuery = "Select * from TAvgTopicRating where helpID=?";
      try {
         conn= m_dbMgr.GetConnection();
         stmt=conn.prepareStatement(strQuery);
         stmt.setString(1, strHelpUniqueID);
      	// Bound only when the filtered query was chosen, matching its second placeholder.
      	if(ServerUtils.isStringValid(strLastModified))
      		stmt.setString(2, strLastModified);
         rs= stmt.executeQuery ();
			
         if(null!=rs)
         {
            XMLOutputFactory xof = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = xof.createXMLStreamWriter(buffer);
            // Ratings collection
            writer.writeStartElement("ratings");
		   // LastModifiedDate
		   ServerUtils.writeLongAttribute(writer,"lastModifiedDate",(new Date()).getTime());
            while (rs.next())
            {
               // Average rating of a single topic
               writer.writeStartElement("rating");
               ServerUtils.writeStringAttribute(writer,"location",rs.getString("topicURL"));
               // Each element carries the average as a double and, as count, the number of ratings
               // it was computed from.
               ServerUtils.writeDoubleAttribute(writer,"rating",rs.getDouble("rating"));
               ServerUtils.writeIntAttribute(writer,"count",rs.getInt("userCount"));
			    long lastModifiedDate=0;
			   // Read as BigDecimal on Derby and Oracle to match how AddAvgUserRating stored the
			   // date.
			   if(m_dbMgr.isDerbyDB() || m_dbMgr.isOracleDB()){
				   java.math.BigDecimal bigdec = rs.getBigDecimal("lastModifiedDate");
				   lastModifiedDate = bigdec.longValue();				
			   }
			   else 
				   lastModifiedDate=rs.getLong("lastModifiedDate");
                ServerUtils.writeLongAttribute(writer,"lastModifiedDate",lastModifiedDate);
               
               writer.writeEndElement();
            }
            writer.writeEndElement();
            // Flush then close so the complete document is in the buffer before it is returned.
            writer.flush( );  writer.close( );
         }
      }
      catch (Exception ex) { // catch all the exceptions here
    	  request.log(ex.toString());
    	  throw new RHSException(20005);
      } finally
      {
         DBUtils.closeResultSet(rs);
         DBUtils.closeStatement(stmt);
         DBUtils.closeConnection(conn);
      }    
      return buffer.toString();
	}

}
