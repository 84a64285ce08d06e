/*
 * Holds one report column: its tag, its header, whether it is the X or Y axis, a data type, and
 * its values as strings, which reports fill or replace.
 */
package adobe.robohelp.server.FlexReports;

import java.util.ArrayList;

public class ReportColumn
{
	String strColumnTag = "";
	ArrayList<String> dataArray = null;
	String strColumnHead="";
	boolean bXAxis = false;
	boolean bYAxis = false;
	String m_strDataType="string";


	/**
	 * A Y-axis column starts with type "number", and any other column starts as "string".
	 */
	public ReportColumn (String strTag, String strColHead, boolean bX, boolean bY)
	{
		dataArray = new ArrayList<String>();
		strColumnTag=strTag; 	strColumnHead=strColHead;   bXAxis=bX; 	bYAxis=bY;
		if (bYAxis)
			m_strDataType="number";
	}
	
	public void setDataType (String strType)
	{
		// Values other than the four listed names are ignored, and the current type is kept.
		if (strType.equals("string") ||strType.equals("boolean") || strType.equals("number")||strType.equals("intCount"))
			m_strDataType = strType;
	}
	
	public String getDataType()
	{
		return m_strDataType;
	}
	
	public ArrayList<String> getDataArray ()
	{
		return dataArray;
	}
	
	/**
	 * Replaces the list reference itself, so later adds through getDataArray go to the caller's
	 * list.
	 */
	public void setDataArray (ArrayList<String> arr)
	{
		dataArray = arr;
	}
	
	public String getColumnTag()
	{
		return strColumnTag;
	}
	
	public String getColumnHead()
	{
		return strColumnHead;
	}
	
	public void setColumnHead(String str)
	{
		strColumnHead = str;
	}
	
	public boolean isXAxis()
	{
		return bXAxis;
	}
	
	public boolean isYAxis()
	{
		return bYAxis;
	}
}
