/*
 * Reads and updates user rows in the TRoboUser table through connections from the DatabaseManager
 * singleton. Each method takes its own connection, runs one statement, and closes the result set,
 * statement and connection in its finally block. Errors are logged as warnings and not thrown, so
 * callers see a null list or false instead.
 */
package adobe.robohelp.server.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UserManagement 
{
	private final static Logger logger = Logger.getLogger(UserManagement.class.getName());

	/**
	 * Shared column name; the user listing both selects it and sorts by it.
	 */
	public final static String userIdColumn = "ru_UserID";
	
	public static ArrayList<String> getAllDBUsers()
	{ 
		DatabaseManager dbMgr  = DatabaseManager.getInstance();
		Connection conn				  = null;
		PreparedStatement stmt		  = null;
        ResultSet rs					  = null;
		ArrayList<String> usrs		  = null;
		
		try
		{
			conn = dbMgr.GetConnection();
	
			stmt = conn.prepareStatement("Select "+ userIdColumn + " FROM TRoboUser ORDER BY " + userIdColumn);
	
			rs = stmt.executeQuery();
			// The list is created only after the query runs. A failure before this point makes the
			// method return null, while a failure while reading rows returns the IDs read so far.
			usrs = new ArrayList<String>();
	
			//get the results
			while (rs.next())
			{
				usrs.add(rs.getString(1));
			}
		}
		catch (Exception ex)
		{
			logger.warn("", ex);
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		
		return usrs;
	 }
	
	public static boolean deleteUser(String userID)
	{
		DatabaseManager dbMgr  = DatabaseManager.getInstance();
		Connection conn				  = null;
		CallableStatement stmt		  = null;
        boolean bResult = false;
        
		try
		{
			conn = dbMgr.GetConnection();
	
			// Deletion goes through a stored procedure whose only parameter is the user ID; true
			// means the call ran without an exception.
			stmt = conn.prepareCall("{CALL Pr_DeleteUser(?)}");
	
			stmt.setString(1,userID);
            stmt.execute();
			bResult = true;
		}
		catch (Exception ex)
		{
			logger.warn("", ex);
			bResult = false;
		}
		finally
		{
        	DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		

		return bResult;
	}
	
	public static boolean editUser(String userName,  String strPwdHash )
	{
		DatabaseManager dbMgr  = DatabaseManager.getInstance();
		Connection conn				  = null;
		PreparedStatement stmt		  = null;
        boolean bResult = false;
        
		try
		{
			conn = dbMgr.GetConnection();
	
			stmt = conn.prepareStatement("UPDATE TRoboUser set ru_Password = ? WHERE ru_UserID = ?");
	
			stmt.setString(1,strPwdHash);
			stmt.setString(2,userName);
            // True is returned even when no row has this user ID, because the update count is not
            // read.
            stmt.execute();
			bResult = true;
		}
		catch (Exception ex)
		{
			logger.warn("", ex);
			bResult = false;
		}
		finally
		{
        	DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

		return bResult;
	}
}
