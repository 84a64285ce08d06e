/*
 * Maps comment operations onto SQL against two tables: TComments holds comments per application,
 * and TDeletedComments holds markers for deleted ones. Read methods run a prepared query, walk the
 * rows and build XML with a StAX writer, using AddCommentToXML for each comments element.
 * GetAllUsersComments also passes its open writer to GetAllDeletedComments so deletion markers
 * land inside the same list. Writes stamp lastModifiedDate with the current epoch milliseconds,
 * which lets readers ask only for rows changed since a given time. Each public method takes its
 * own connection from the database manager and closes it in a finally block.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public class QueryMapper {
    private static final Logger logger = Logger.getLogger(QueryMapper.class.getName());
    /**
     * Supplies a new connection to every method and reports whether the backend is Derby or
     * Oracle, which decides whether timestamps are bound and read as BigDecimal or as long.
     */
    protected DatabaseManager m_dbMgr;
    protected ServletContext m_sc;
    /**
     * Held as a long so that MILLISECOND_IN_A_DAY * 60 is computed in long arithmetic: 86400000 *
     * 60 = 5184000000, which is past the int range.
     */
    private static long MILLISECOND_IN_A_DAY = 86400000l;
    
    /**
     * Status values are distinct bits so callers can OR them into an allowed-status mask and rows
     * are matched with a bitwise AND; each has a paired string form.
     */
    public static int COMMENT_STATUS_NEW = 0x1;
    public static String COMMENT_STATUS_NEW_STRING = "new";
    
    public static int COMMENT_STATUS_ACCEPTED = 0x2;
    public static String COMMENT_STATUS_ACCEPTED_STRING = "accepted";

    public static int COMMENT_STATUS_REJECTED = 0x4;
    public static String COMMENT_STATUS_REJECTED_STRING = "rejected";

    public static int COMMENT_STATUS_PENDING = 0x8;
    public static String COMMENT_STATUS_PENDING_STRING = "pending";
    
    /**
     * 0x1 | 0x2 | 0x4 | 0x8 = 0xF (15), a mask that admits every status.
     */
    public static int COMMENT_STATUS_ALL = COMMENT_STATUS_NEW | COMMENT_STATUS_ACCEPTED | COMMENT_STATUS_REJECTED | COMMENT_STATUS_PENDING;
    public static String COMMENT_STATUS_ALL_STRING = "all";
    
    public QueryMapper(DatabaseManager dbMgr, ServletContext sc) {
        m_dbMgr = dbMgr;
        m_sc = sc;
    }

    /**
     * Returns one commentlist element, tagged with the requested author, holding that author's
     * comments in the application whose status bit is in nAllowedStatus; with no matching rows it
     * is an empty commentlist.
     */
    public String GetUserComments(String strAppID, String strAuthorName, int nAllowedStatus) throws Exception {
        String strRet = "";
        Connection conn = m_dbMgr.GetConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("SELECT * FROM TComments WHERE appID = ? AND authorName = ?");
            stmt.setString(1, strAppID);
            stmt.setString(2, strAuthorName);

            rs = stmt.executeQuery();

            if (null != rs) {
                StringWriter buffer = new StringWriter();
                XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
                writer.writeStartElement("commentlist");
                // Written from the parameter before the loop overwrites strAuthorName with row
                // values; the WHERE clause makes those row values equal to it anyway.
                ServerUtils.writeStringAttribute(writer,"authorName", strAuthorName);
                
                while (rs.next()) {
                    // Columns are read by position, so this code depends on TComments column
                    // order: appID, commentId, location, topicTitle, authorName, comments,
                    // timeOfCommentString, status, lastModifiedDate.
                    strAppID = rs.getString(1);
                    int iCommentId = rs.getInt(2);
                    String strLocation = rs.getString(3);
                    String strTopicTitle = rs.getString(4);
                    strAuthorName = rs.getString(5);
                    String strComment = rs.getString(6);
                    String strTimeOfCommentString = rs.getString(7);
                    int nStatus = rs.getInt(8); 
                    long commentLastModifiedDate = 0;
                    // Derby and Oracle return the timestamp column through getBigDecimal here, so
                    // it is narrowed back to epoch milliseconds with longValue; other databases
                    // read it directly as a long.
                    if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
                        commentLastModifiedDate = rs.getLong(9);
                    }
                    else{
                    	BigDecimal bigdec = rs.getBigDecimal(9);
                    	commentLastModifiedDate = bigdec.longValue();
                    }   
                    // Filter by mask: with nAllowedStatus = ACCEPTED | PENDING = 0xA, a row with
                    // status 2 gives 2 & 10 = 2 and is kept, while status 1 gives 0 and is
                    // skipped.
                    if ((nStatus & nAllowedStatus) > 0) {
						AddCommentToXML(writer, iCommentId,  strLocation, strAuthorName, strTopicTitle, strComment, strTimeOfCommentString, commentLastModifiedDate, nStatus, false);
					}
                }
                
                writer.writeEndElement();
                // The buffer is read only after flush so any output still held by the writer
                // reaches the StringWriter.
                writer.flush();
                strRet = buffer.toString();
                writer.close();
            }
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }

        return strRet;
    }
    
    /**
     * Emits one self-contained comments element into the writer's current open element. A full
     * entry carries id, lastModifiedDate, status and text fields. A deletion marker carries only
     * id, lastModifiedDate and deleted=1, and the text and status arguments are ignored.
     */
    private void  AddCommentToXML(XMLStreamWriter writer, int iCommentId, String strLocation, String strAuthorName, String strTopicTitle, 
    		String strComment, String strTimeOfCommentString, long commentLastModifiedDate, int nStatus, boolean bDeletedCommentInformation) throws XMLStreamException, SQLException {
    	    writer.writeStartElement("comments");
            ServerUtils.writeIntAttribute(writer,"commentId", iCommentId);
            ServerUtils.writeLongAttribute(writer,"lastModifiedDate", commentLastModifiedDate);	
    		if(bDeletedCommentInformation){
    			ServerUtils.writeIntAttribute(writer,"deleted", 1);
    		}
    		else{
    			ServerUtils.writeIntAttribute(writer,"status", nStatus);
	    		ServerUtils.writeStringAttribute(writer,"location", strLocation);
	    		ServerUtils.writeStringAttribute(writer,"topicTitle", strTopicTitle);
	    		ServerUtils.writeStringAttribute(writer,"comments", strComment);
	    		ServerUtils.writeStringAttribute(writer,"timeOfCommentString", strTimeOfCommentString);
	    		ServerUtils.writeStringAttribute(writer,"authorName", strAuthorName);
    		}
            writer.writeEndElement();
    }

    /**
     * Returns the comments of every author except strAuthorName as a string of consecutive
     * commentlist elements, one per author, rather than a single root element.
     */
    public String GetOtherUsersComments(String strAppID, String strAuthorName, int nAllowedStatus) throws Exception {
        String strRet = "";
        Connection conn = m_dbMgr.GetConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String strCurrentAuthorName = "";
        // Sorting by authorName groups each author's rows together, so the loop opens a new
        // element whenever the name changes. With rows by authors "A","A","B" it yields two
        // commentlist elements, A's then B's.
        String strPreviousAuthorName = null; // no author yet: an author may be "" (anonymous)

        try {
            stmt = conn.prepareStatement("SELECT * FROM TComments WHERE appID = ? AND authorName<>? order by authorName");
            stmt.setString(1, strAppID);
            stmt.setString(2, strAuthorName);
            rs = stmt.executeQuery();

            if (null != rs) {
                StringWriter buffer = new StringWriter();
                XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
                writer.writeStartElement("commentlist");

                while (rs.next()) {
                    strAppID = rs.getString(1);
                    int iCommentId = rs.getInt(2);
                    String strLocation = rs.getString(3);
                    String strTopicTitle = rs.getString(4);
                    strAuthorName = rs.getString(5);
                    String strComment = rs.getString(6);
                    String strTimeOfCommentString = rs.getString(7);
                    int nStatus = rs.getInt(8);                   
                    long commentLastModifiedDate = 0;
                    if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
                        commentLastModifiedDate = rs.getLong(9);
                    }
                    else{
                    	BigDecimal bigdec = rs.getBigDecimal(9);
                    	commentLastModifiedDate = bigdec.longValue();
                    }   
                    // Rows are sorted by author; each author gets a separate commentlist element
                    strCurrentAuthorName = strAuthorName;
                    // null never equals a real name, so the first row always opens the first
                    // group; an author of "" still starts a group of its own.
                    if(!strCurrentAuthorName.equals(strPreviousAuthorName))
                    {
                    	// On a change of author after the first, the current element is finished,
                    	// its text appended to strRet, and a fresh buffer and writer started.
                    	// Attributes must be written right after writeStartElement, which is why
                    	// the authorName attribute follows this block.
                    	if(strPreviousAuthorName != null)
                    	{
                    		writer.writeEndElement();
	                        writer.flush();
	                        strRet += buffer.toString();
	                        writer.close();
	                        buffer = new StringWriter();
	                        writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
	                        writer.writeStartElement("commentlist");
                    	}
                    	strPreviousAuthorName = strCurrentAuthorName;
                        ServerUtils.writeStringAttribute(writer,"authorName", strCurrentAuthorName);
                    }
                    // The author element is already opened above, so an author whose comments all
                    // fail the mask still appears as an empty commentlist with its name.
                    if ((nStatus & nAllowedStatus) > 0) {
                    	AddCommentToXML(writer, iCommentId,  strLocation, strAuthorName, strTopicTitle, strComment, strTimeOfCommentString, commentLastModifiedDate, nStatus, false);
					}
                }

                // Closes the last author's element. With no rows at all, the result is a single
                // empty commentlist without an authorName attribute.
                writer.writeEndElement();
                writer.flush();
                strRet += buffer.toString();
                writer.close();
            }
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }

        return strRet;
    }

    /**
     * Returns all comments of the application in one commentlist plus deletion markers. A
     * iLastModifiedDate of -1 means no date filter. Otherwise only rows whose lastModifiedDate is
     * at or after that time are sent. The comparison is inclusive, so a row stamped exactly at
     * that millisecond is returned again.
     */
    public String GetAllUsersComments(String strAppID, long iLastModifiedDate) throws Exception {
        String strRet = "";
        Connection conn = m_dbMgr.GetConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
        	// Oracle always takes the unfiltered query; its date filter is applied per row in the
        	// loop below instead.
        	if(iLastModifiedDate != -1 && !m_dbMgr.isOracleDB()) {
	            stmt = conn.prepareStatement("SELECT * FROM TComments WHERE appID = ? and lastModifiedDate>= ?");
	            stmt.setString(1, strAppID);
	            
	            // Derby binds the timestamp as BigDecimal; the remaining non-Oracle databases bind
	            // it as a long.
	            if(m_dbMgr.isDerbyDB()){
	            	stmt.setBigDecimal(2, BigDecimal.valueOf(iLastModifiedDate));
	            }
	            else{
	            	stmt.setLong(2, iLastModifiedDate);
	            }
        	}
        	else {
        		stmt = conn.prepareStatement("SELECT * FROM TComments WHERE appID = ?");
	            stmt.setString(1, strAppID);
        	}

            rs = stmt.executeQuery();

            if (null != rs) {
                StringWriter buffer = new StringWriter();
                XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
                writer.writeStartElement("commentlist");

                while (rs.next()) {
                    strAppID = rs.getString(1);
                    int iCommentId = rs.getInt(2);
                    String strLocation = rs.getString(3);
                    String strTopicTitle = rs.getString(4);
                    String strAuthorName = rs.getString(5);
                    String strComment = rs.getString(6);
                    String strTimeOfCommentString = rs.getString(7);
                    int nStatus = rs.getInt(8);                 
                    
                    long commentLastModifiedDate = 0;
                    
                    if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
                        commentLastModifiedDate = rs.getLong(9);
                    }
                    else{
                    	BigDecimal bigdec = rs.getBigDecimal(9);
                    	commentLastModifiedDate = bigdec.longValue();
                    }  
                    boolean bContinue = false;

                    // For Oracle the date filter is applied here rather than in the query
                    if(m_dbMgr.isOracleDB() && iLastModifiedDate > 0) {
                        bContinue = commentLastModifiedDate >= iLastModifiedDate;
                    }
                    else {
                        bContinue = true;
                    }
                    
                    if (bContinue) {
                        AddCommentToXML(writer, iCommentId, strLocation, strAuthorName, strTopicTitle, strComment, strTimeOfCommentString, commentLastModifiedDate, nStatus, false);
                    } 
                }
                
                // Runs after all comment rows so the deletion markers are appended inside the same
                // commentlist before it is closed. strAppID may have been reassigned from rows,
                // but the WHERE clause keeps it equal to the requested application.
                GetAllDeletedComments(strAppID, writer, iLastModifiedDate);
                
                writer.writeEndElement();
                writer.flush();
                strRet = buffer.toString();
                writer.close();
            }
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }

        return strRet;
    }
    
    /**
     * Writes a deleted marker into the caller's open writer for each TDeletedComments row of the
     * application at or after iLastModifiedDate, using a connection separate from the caller's.
     * With -1 nothing is queried or written, so a full listing carries no deletion markers.
     */
    private void GetAllDeletedComments(String strAppID, XMLStreamWriter writer, long iLastModifiedDate) throws Exception
    {   
    	Connection conn = m_dbMgr.GetConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
        	if(iLastModifiedDate != -1)
        	{
	            stmt = conn.prepareStatement("SELECT * FROM TDeletedComments WHERE appID = ? and lastModifiedDate>= ?");
	            stmt.setString(1, strAppID);
	            // Unlike the comments query, Oracle is filtered here in SQL, with the timestamp
	            // bound as BigDecimal like Derby.
	            if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
		            stmt.setLong(2, iLastModifiedDate);
	            }else{
	            	stmt.setBigDecimal(2, BigDecimal.valueOf(iLastModifiedDate));
	            }
	            
	            rs = stmt.executeQuery();
	
	            if (null != rs) {
	                while (rs.next()) {
	                    // TDeletedComments is read by position: appID, commentId, then
	                    // lastModifiedDate in column 3.
	                    strAppID = rs.getString(1);
	                    int iCommentId = rs.getInt(2);
	                    long commentLastModifiedDate = 0;
	                    if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
	                        commentLastModifiedDate = rs.getLong(3);
	                    }
	                    else{
	                    	BigDecimal bigdec = rs.getBigDecimal(3);
	                    	commentLastModifiedDate = bigdec.longValue();
	                    }   
	                    // -1 as status and empty strings are placeholders that AddCommentToXML
	                    // never writes when the deleted flag is true.
	                    AddCommentToXML(writer, iCommentId, "", "", "", "", "", commentLastModifiedDate, -1, true);
	                }
	            }
        	}
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * Adds one comment row with the caller's id and status and stamps lastModifiedDate with the
     * current time, so incremental readers see it from this moment on.
     */
    public void InsertComment(String strAppID, int nId, String strLocation, String strTitle, String strAuthorName, String strComment, String strTime, int nStatus) throws Exception {
        Connection conn = m_dbMgr.GetConnection();
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement("INSERT INTO TComments(appID, commentId, location, topicTitle, authorName, comments, timeOfCommentString, status,lastModifiedDate) VALUES (?, ?,?,?,?,?,?,?,?)");
            stmt.setString(1, strAppID);
            stmt.setInt(2, nId);
            stmt.setString(3, strLocation);
            stmt.setString(4, strTitle);
            stmt.setString(5, strAuthorName);
            stmt.setString(6, strComment);
            stmt.setString(7, strTime);
            stmt.setInt(8, nStatus);
            // The same millisecond value is bound as BigDecimal on Derby and Oracle and as a long
            // elsewhere, matching how the read methods decode it.
            Date currentDate = new Date();            
            if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
            	stmt.setLong(9, currentDate.getTime());
        }
            else{
                stmt.setBigDecimal(9, BigDecimal.valueOf(currentDate.getTime()));
            }   
            stmt.execute();
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * Removes a comment matched by its fields and leaves a deletion marker so clients syncing by
     * timestamp learn of the removal.
     */
    public void DeleteComment(String strAppId, String strLocation, String strTitle, 
                                String strAuthorName, String strComment, String strTime) throws Exception {
    	
    	// The id must be fetched before the DELETE, since the row it is read from no longer exists
    	// afterwards.
    	int iCommentID = getCommentIDFromCommentTable(strAppId, strLocation, strTitle, strAuthorName, strComment, strTime);

    	Connection conn = m_dbMgr.GetConnection();
        PreparedStatement stmt = null;

        try {
            // Every row matching all six fields is removed, while the id lookup above took only
            // the first match.
            stmt = conn.prepareStatement("DELETE FROM TComments WHERE appID = ? AND location = ? AND authorName = ? AND topicTitle = ? AND comments = ? AND timeOfCommentString = ?");
            stmt.setString(1, strAppId);
            stmt.setString(2, strLocation);
            stmt.setString(3, strAuthorName);
            stmt.setString(4, strTitle);
            stmt.setString(5, strComment);
            stmt.setString(6, strTime);
            stmt.execute();
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
        
            // Called after the delete's connection is closed, so the marker and the cleanup each
            // use connections of their own.
            AddDeletedCommentEntry(strAppId, iCommentID);
    }
    
    /**
     * Inserts a marker with the current time for a known id; -1, meaning no row was found, skips
     * the insert. The purge of old markers runs in both cases.
     */
    private void AddDeletedCommentEntry(String strAppID, int iCommentID) throws Exception{
    	if(iCommentID != -1){
    		Connection conn = m_dbMgr.GetConnection();
    		PreparedStatement stmt = null;
        
	        try{
	            stmt = conn.prepareStatement("INSERT INTO TDeletedComments(appID, commentId, lastModifiedDate) VALUES (?, ?,?)");
	            stmt.setString(1, strAppID);
	            stmt.setInt(2, iCommentID);
	            Date currentDate = new Date();            
	            if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
	            	stmt.setLong(3, currentDate.getTime());
	            }
	            else{
	                stmt.setBigDecimal(3, BigDecimal.valueOf(currentDate.getTime()));
	            }  
	            stmt.execute();
	        } catch (Exception ex) {
	            logger.warn(ex.toString());
	            throw ex;
	        } finally {
	            DBUtils.closeStatement(stmt);
	            DBUtils.closeConnection(conn);
	            }
    	}
    	
   		// Runs on every deletion, which keeps TDeletedComments bounded to roughly the last 60 days
   		// of markers.
   		CleanUpDeletedCommentEntryTable();
    	
    }
    
    private void CleanUpDeletedCommentEntryTable() throws Exception{
    	// Cutoff is now minus 5184000000 ms. Markers older than that are dropped, so a client
    	// whose last sync time is before the cutoff no longer receives those deletions.
    	long iLast60DaysTime = (new Date().getTime()) - MILLISECOND_IN_A_DAY * 60;
		Connection conn = m_dbMgr.GetConnection();
		PreparedStatement stmt = null;
    
	    try{
	        // Inclusive, so a marker stamped exactly at the cutoff is removed too.
	        stmt = conn.prepareStatement("Delete from TDeletedComments where lastModifiedDate <= ?");
            if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
            	stmt.setLong(1, iLast60DaysTime);
            }
            else{
                stmt.setBigDecimal(1, BigDecimal.valueOf(iLast60DaysTime));
            }  
	        stmt.execute();
	    } catch (Exception ex) {
	        logger.warn(ex.toString());
	        throw ex;
	    } finally {
	        DBUtils.closeStatement(stmt);
	        DBUtils.closeConnection(conn);
	    }
    }
    
    /**
     * Finds the id of a comment from its app, location, title, author and time string, without
     * matching on the comment text. It returns column 2 of the first matching row, or -1 when none
     * matches.
     */
    private int getCommentIDFromCommentTable(String strAppId, String strLocation, String strTitle, String strAuthorName, String strComment, String strTime) throws Exception{
    	
    	int iCommentID = -1;
    	Connection conn = m_dbMgr.GetConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
    	try{
    		String strStmt = "Select * From TComments WHERE appID=? AND location=? AND topicTitle=? AND authorName=? AND " +
    																						"timeOfCommentString=?";
    		stmt = conn.prepareStatement(strStmt);
	        stmt.setString(1, strAppId);
	        stmt.setString(2, strLocation);
	        stmt.setString(3, strTitle);
	        stmt.setString(4, strAuthorName);
	        stmt.setString(5, strTime);
	    	rs = stmt.executeQuery();
	    	// Only the first row is read; if several comments share these fields, the id returned
	    	// depends on the row order the database gives.
	    	if( rs != null && rs.next()){
	    		iCommentID = rs.getInt(2);
	    	}
    	}
	        catch (Exception ex) {
	        logger.warn(ex.toString());
	        throw ex;
	    } finally {
	        DBUtils.closeStatement(stmt);
	        DBUtils.closeResultSet(rs);
	        DBUtils.closeConnection(conn);
	    }
    	return iCommentID;
    }


    /**
     * Sets a comment's status and refreshes lastModifiedDate to now, so the status change is
     * returned by the next incremental GetAllUsersComments call.
     */
    public void UpdateCommentStatus(String strAppID, int nId, String strLocation, String strTitle, String strAuthorName, String strComment, String strTime, int nNewStatus) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = m_dbMgr.GetConnection();
            // The row is identified by app, id, location, title, author and time string, and no
            // row changes if any of them differ. Parameter indexes below follow this placeholder
            // order, with status and timestamp first.
            stmt = conn.prepareStatement("UPDATE TComments SET status = ?, lastModifiedDate = ? WHERE (appID=? AND commentId=? AND location=? AND topicTitle=? AND authorName=? AND timeOfCommentString=?)");

            stmt.setInt(1, nNewStatus);
            Date currentDate = new Date();            
            if(!m_dbMgr.isDerbyDB() && !m_dbMgr.isOracleDB()){
            	stmt.setLong(2, currentDate.getTime());
            }
            else{
                stmt.setBigDecimal(2, BigDecimal.valueOf(currentDate.getTime()));
            }   
        
            stmt.setString(3, strAppID);
            stmt.setInt(4, nId);
            stmt.setString(5, strLocation);
            stmt.setString(6, strTitle);
            stmt.setString(7, strAuthorName);
            stmt.setString(8, strTime);

            stmt.execute();
        } catch (Exception ex) {
            logger.warn(ex.toString());
            throw ex;
        } finally {
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }
}
