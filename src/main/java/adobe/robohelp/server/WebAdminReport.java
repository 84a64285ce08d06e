/*
 * Holds one report's name, URL and description, each starting empty.
 */
package adobe.robohelp.server;

class WebAdminReport
{
	public String m_strName;
	public String m_strUrl;
	public String m_strDescription;

	public WebAdminReport()
	{
		m_strName = "";
		m_strUrl = "";
		m_strDescription = "";
	}
}
