/*
 * Builds complete HTML report pages on the server and holds the shared helpers that concrete
 * reports use. A subclass fills the protected column lists, captions and display flags in SetData,
 * and ProcessReport then joins the output of the title, control-panel, chart and detail-table
 * builders, all of which read those fields. getDateOptionValue turns request parameters and
 * cookies into dStart and dEnd as "MM/dd/yyyy HH:mm:ss" text, and the title and custom-date inputs
 * later show their first ten characters. Other helpers build database-specific SQL fragments,
 * count table rows, mark checked rows through updateDatabase, and sort timestamped rows into hour,
 * day, week or month bins for line charts. SetRequestedAreas and the date processing should run
 * before ProcessReport, because the area links, hidden inputs and update filters read the fields
 * those calls set.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Each instance serves one request: it keeps the request, response and servlet context, and its
 * fields build up state across one ProcessReport call.
 */
public abstract class Report
{
	private static final Logger logger = Logger.getLogger(Report.class.getName());

	protected ServletContext m_sc;
	protected HttpServletResponse m_response;
	protected HttpServletRequest m_request;
	protected ServerData m_svrData;

	/**
	 * dStart and dEnd hold "MM/dd/yyyy HH:mm:ss" text set by getDateOptionValue; the rendering
	 * code takes substring(0, 10) of each to show only the date part.
	 */
	protected String dStart = "";
	protected String dEnd = "";
	protected String title = "";
	/**
	 * col_head, col_align and col_width are parallel arrays indexed by column; the header loop
	 * reads numCOl entries, and the row builders read indices 0, 1 and 2.
	 */
	protected String[] col_head;
	protected String[] col_align;
	protected String[] col_width;
	protected String[] fields;
	/**
	 * When this is 1, rows with more than one detail entry get a plus icon and a hidden detail
	 * block that showDetail toggles.
	 */
	protected int expandResults;
	protected int[] displayOptions;
	/**
	 * Index i supplies the caption for the chart-type radio button whose value is i + 1, so the
	 * captions follow the display codes 1 to 3 and beyond.
	 */
	protected String[] displayCaptions;
	/**
	 * When this is 1 and a pie or bar chart is shown, each of the first ten rows gets a small
	 * coloured legend bullet keyed by the row index.
	 */
	protected int legend;
	/**
	 * True shows an editable "max" text box in the control panel; false carries max as a hidden
	 * input so it still round-trips.
	 */
	protected boolean displayMax;
	/**
	 * When this is 1, data rows get a checkbox column that carries the id value, plus a remove
	 * button, and the header and separator rows gain an empty cell to stay aligned.
	 */
	protected int problemSolved;
	/**
	 * Shown in red when there are no rows; data loaders such as GetDataGroupedByDate put a
	 * localized message here before returning false.
	 */
	protected String errorMessage = "";
	/**
	 * Number of data columns that headers, separator lines and detail blocks span.
	 */
	protected int numCOl;
	protected boolean bExcludeIP = false;
	protected boolean showWeekendCheck = false;
	protected String weekend = "off";
	protected String sExclude = "";
	/**
	 * strAreaParam is echoed into links and hidden inputs; strAreaQuery is the OR-joined area
	 * condition that updateDatabase appends in parentheses.
	 */
	protected String strAreaParam;
	protected String strAreaQuery = "";

	/**
	 * Parallel per-row lists: row ktr reads entry ktr of each. The size of firstCol decides how
	 * many rows exist and whether the detail table is drawn, so SetData must leave it non-null.
	 */
	protected ArrayList<String> firstCol;
	protected ArrayList<String> secondCol;
	protected ArrayList<String> thirdCol;
	protected ArrayList<String> id;

	/**
	 * One inner list of sub-rows per main row; the same inner index j selects matching entries in
	 * all three lists.
	 */
	protected ArrayList<ArrayList<String>> firstColDetail;
	protected ArrayList<ArrayList<String>> secondColDetail;
	protected ArrayList<ArrayList<String>> thirdColDetail;

	protected String ReportName;
	protected int print; // 1 = print friendly mode
	protected int display; // 0 = no chart, 1 = pie chart, 2 = bar chart, 3 = line chart
	/**
	 * Caps how many rows getReportData renders. It also fixes the checkbox names r0 to r(max-1)
	 * that updateDatabase later reads back.
	 */
	protected int max;
	/**
	 * Selected date option code, one of the DateOption constants, taken from the request parameter
	 * or from the cookie of the same name.
	 */
	protected String date = "";
	protected String action = "";
	/**
	 * Custom range bounds as "MM/dd/yyyy" text; getDateOptionValue replaces any value that does
	 * not contain the date pattern with a default.
	 */
	protected String dFrom = "";
	protected String dTo = "";
	/**
	 * Markup written as-is into the chart cell, normally the output of GetImageSource.
	 */
	protected String imageSRC = "";
	protected String graphTitle = "";
	protected String strSQL;

	// local defaults
	protected static int graphMax = 10;
	protected static final int gMaxLimit = 10000;
	protected static final boolean bTraceOn = false;
	/**
	 * Option codes sent by the "date" select; the empty code means all dates and is also what an
	 * unset option resolves to.
	 */
	protected static final String DateOptionAll = "";
	protected static final String DateOptionLastDays1 = "d1";
	protected static final String DateOptionLastDays7 = "d7";
	protected static final String DateOptionLastDays30 = "d30";
	protected static final String DateOptionLastDays90 = "d90";
	protected static final String DateOptionCustom = "custom";
	/**
	 * Parameter and cookie names under which the date option and the custom bounds travel.
	 */
	protected static final String NameDateOption = "date";
	protected static final String NameDateFrom = "dFrom";
	protected static final String NameDateTo = "dTo";

	protected ResourceManager resources;
	protected Pattern datePattern;
	protected DatabaseManager dbMgr;
	/**
	 * Ready-made OPTION markup that getReportList places inside the report-switching select.
	 */
	private String m_strItemData;

	public Report(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
	{
		m_sc = sc;
		m_response = response;
		m_request = request;
		dbMgr = DBMgr;
		m_strItemData = strItemData;
	    m_svrData = svrData;

		// This runs after m_request is assigned, because GetServerVar parses the request's query
		// string.
		ReportName = GetServerVar("Report", "");
		graphMax = 10;

		resources = res;
		// Matches a one- or two-digit month and day and a four-digit year separated by slashes;
		// callers use find(), so a match anywhere in the string passes.
		datePattern = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4}?)");
	}

	public static final String strAreaSeparator = "|";

	/**
	 * Builds the area filter by chaining equality tests, e.g. areas a and b give "ha_AreaName='a'
	 * OR ha_AreaName='b'". The first element replaces any earlier query, and an empty list leaves
	 * strAreaQuery as it was.
	 */
	public void SetRequestedAreas(String strAreaParam, ArrayList<String> arrAreas)
	{
		this.strAreaParam = strAreaParam;
		for (int i = 0; i < arrAreas.size(); i++)
		{
			if (i == 0)
				strAreaQuery = "ha_AreaName='" + arrAreas.get(i) + "'";
			else
				strAreaQuery += " OR ha_AreaName='" + arrAreas.get(i) + "'";
		}
	}

	/**
	 * Subclasses load their rows here and set the title, the column arrays, firstCol and the
	 * display flags that the builders below read.
	 */
	protected abstract void SetData();

	/**
	 * Returns the full page as one string; it writes nothing to the response itself.
	 */
	public String ProcessReport(HttpServletRequest request, HttpServletResponse response)
	{
		// let child class initialize these data first

		this.SetData();

		StringBuffer html = new StringBuffer("");

		html.append("<HTML>");
		html.append(System.getProperty("line.separator"));
		html.append(" <HEAD>");
		html.append(System.getProperty("line.separator"));
		// The BASE element makes the relative "images/..." paths resolve against the reports data
		// location instead of the servlet path.
		html.append("<BASE href=\"" + ReportManager.getBaseUrlForReportsData(m_request, m_sc) + "\" />");
		html.append("   <TITLE>" + title + "</TITLE>");
		html.append(System.getProperty("line.separator"));
		// showDetail(X) toggles the element named X + "_Detail" and swaps the icon named X between
		// plus and minus; X is "Item" + row index, which matches the IDs written by
		// getStandardReportData and getReportData.
		html.append("   <SCRIPT LANGUAGE='JAVASCRIPT'>");
		html.append(System.getProperty("line.separator"));
		html.append("    function showDetail( X )");
		html.append(System.getProperty("line.separator"));
		html.append("    {");
		html.append(System.getProperty("line.separator"));
		html.append("      if( eval( X + '_Detail' ).style.display == 'none' )");
		html.append(System.getProperty("line.separator"));
		html.append("      {");
		html.append(System.getProperty("line.separator"));
		html.append("        eval( X + '_Detail' ).style.display = '';");
		html.append(System.getProperty("line.separator"));
		html.append("        eval( \"document.all.\" + X ).src = 'images/minus.gif';");
		html.append(System.getProperty("line.separator"));
		html.append("      }");
		html.append(System.getProperty("line.separator"));
		html.append("      else");
		html.append(System.getProperty("line.separator"));
		html.append("      {");
		html.append(System.getProperty("line.separator"));
		html.append("        eval( X + '_Detail' ).style.display = 'none';");
		html.append(System.getProperty("line.separator"));
		html.append("        eval( \"document.all.\" + X ).src = 'images/plus.gif';");
		html.append(System.getProperty("line.separator"));
		html.append("      }");
		html.append(System.getProperty("line.separator"));
		html.append("    }");
		html.append(System.getProperty("line.separator"));
		html.append("  </SCRIPT>");
		html.append(System.getProperty("line.separator"));
		html.append(" </HEAD>");
		html.append(System.getProperty("line.separator"));
		html.append(" <BODY BGCOLOR='FFFFFF' STYLE='margin: 0; padding: 0;'>");
		html.append(System.getProperty("line.separator"));
		html.append("  <TABLE BORDER='0' WIDTH='650' CELLPADDING='0' CELLSPACING='0' ALIGN='center'>");
		html.append(System.getProperty("line.separator"));
		html.append("   <TR>");
		html.append(System.getProperty("line.separator"));
		// The form posts back to the same URI with the current query string, escaped for HTML, so
		// the page keeps its parameters when the update button is pressed.
		html.append("    <FORM ACTION='" + m_request.getRequestURI() + "?" + EscapeText.escapeTextForHTMLContent(m_request.getQueryString()) + "'>");
		html.append(System.getProperty("line.separator"));
		html.append("     <INPUT TYPE='hidden' NAME='print' VALUE='" + print + "'>");
		html.append(System.getProperty("line.separator"));
		html.append("     <INPUT TYPE='hidden' NAME='area' VALUE='" + strAreaParam + "'>");
		html.append(System.getProperty("line.separator"));
		html.append("     <INPUT TYPE='hidden' NAME='Report' VALUE='" + EscapeText.escapeTextForHTMLContent(ReportName) + "'>");
		html.append(System.getProperty("line.separator"));
		html.append("    <TD ALIGN='center'>");
		html.append(System.getProperty("line.separator"));
		// The order matters: getReportDetails closes this form and opens a second one, so the
		// title, controls and chart must come before it.
		html.append(this.GetReportTitle());
		html.append(this.getReportControls());
		html.append("     <BR>");
		html.append(System.getProperty("line.separator"));
		html.append(this.GetReportChart());
		html.append(this.getReportDetails());
		html.append("    </TD>");
		html.append(System.getProperty("line.separator"));
		html.append("    </FORM>");
		html.append(System.getProperty("line.separator"));
		html.append("   </TR>");
		html.append(System.getProperty("line.separator"));
		html.append("  </TABLE>");
		html.append(System.getProperty("line.separator"));
		html.append("  <BR>");
		html.append(System.getProperty("line.separator"));
		html.append("  <BR>");
		html.append(System.getProperty("line.separator"));
		html.append(" </BODY>");
		html.append(System.getProperty("line.separator"));
		html.append("</HTML>");
		html.append(System.getProperty("line.separator"));

		return html.toString();
	}

	/**
	 * Returns an empty string in print mode (print == 1), which leaves only the title, chart and
	 * table.
	 */
	protected String getReportControls()
	{
		StringBuffer html = new StringBuffer("");
		if (print != 1)
		{
			html.append("        <BR>");
			html.append(System.getProperty("line.separator"));
			html.append("        <TABLE BORDER='0' ALIGN='center' cellpadding='0' cellspacing='0' WIDTH='620'>");
			// The usage-statistics tab strip appears only when the title equals the localized
			// incidents title, compared without regard to case.
			if (title.equalsIgnoreCase(resources.getString("gTitleIncidents")))
			{
				html.append("         <TR>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD COLSPAN='12'>" + this.getUsageStatsTabs() + "</TD>");
				html.append(System.getProperty("line.separator"));
				html.append("         </TR>");
				html.append(System.getProperty("line.separator"));
			}
			html.append("         <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD COLSPAN='12'><IMG SRC='images/panel_top.jpg' WIDTH='620'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("         </TR>");
			html.append(System.getProperty("line.separator"));
			html.append("         <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD COLSPAN='12' BGCOLOR='003B9F' HEIGHT='5'><IMG SRC='images/placeholder.gif'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("         </TR>");
			html.append(System.getProperty("line.separator"));
			html.append("         <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F'><IMG SRC='images/placeholder.gif' WIDTH='1'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' ALIGN='center'>" + this.getReportList() + "</TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' VALIGN='middle' ALIGN='right'><IMG SRC='" + resources.getString("LocaleFolder") + "/images/txt_date.jpg'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' VALIGN='middle'>" + this.getReportControlsDateRange() + "</TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' WIDTH='5'><IMG SRC='images/placeholder.gif' WIDTH='5'></TD>");
			html.append(System.getProperty("line.separator"));
			if (this.displayMax)
			{
				html.append("          <TD BGCOLOR='003B9F' VALIGN='middle'><IMG SRC='" + resources.getString("LocaleFolder") + "/images/txt_results.jpg'></TD>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F' VALIGN='middle'>");
				html.append("<INPUT TYPE='text' NAME='max' VALUE='" + max + "' SIZE='4' MAXLENGTH='4' STYLE='font-size: 8pt; font-family: Verdana, Arial, Helvetica, sans-serif'>");
				html.append(System.getProperty("line.separator"));
				html.append("\t\t   </TD>");
				html.append(System.getProperty("line.separator"));
			}
			else
			{
				// The two placeholder cells take the place of the caption and text-box cells, so
				// the row keeps the same cell count as in the displayMax case.
				html.append("          <INPUT TYPE='hidden' NAME='max' VALUE='" + max + "'>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F'><IMG SRC='images/placeholder.gif' WIDTH='1'></TD>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F'><IMG SRC='images/placeholder.gif' WIDTH='1'></TD>");
				html.append(System.getProperty("line.separator"));
			}
			html.append("          <TD BGCOLOR='003B9F' WIDTH='5'><IMG SRC='images/placeholder.gif' WIDTH='5'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' ALIGN='center' VALIGN='middle'><INPUT TYPE='image' SRC='" + resources.getString("LocaleFolder") + "/images/btn_update.gif' BORDER='0'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' WIDTH='1'><IMG SRC='images/placeholder.gif' WIDTH='1'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F' ALIGN='center' VALIGN='middle'>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD BGCOLOR='003B9F'><A HREF=''><IMG SRC='images/btn_print.gif' VALIGN='top' BORDER='0' ONCLICK=\"window.print();return false; \"></A><IMG SRC='images/placeholder.gif' WIDTH='5'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("         </TR>");
			html.append(System.getProperty("line.separator"));
			// The extra row with the from/to inputs appears only for the custom option; the inputs
			// are prefilled with the "MM/dd/yyyy" prefix of dStart and dEnd.
			if (date.equalsIgnoreCase(Report.DateOptionCustom))
			{
				html.append("         <TR HEIGHT='4'><TD BGCOLOR='003B9F' COLSPAN='12'><IMG SRC='images/placeholder.gif'></TD></TR>");
				html.append(System.getProperty("line.separator"));
				html.append("         <TR>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F' WIDTH='10' COLSPAN='2'><IMG SRC='images/placeholder.gif'></TD>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F' COLSPAN='1' ALIGN='right'><IMG SRC='" + resources.getString("LocaleFolder") + "/images/txt_from.jpg'></TD>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F' COLSPAN='8'>");
				html.append(System.getProperty("line.separator"));
				html.append("           <INPUT TYPE='text' NAME='dFrom' VALUE='" + this.dStart.substring(0, 10) + "' SIZE='11' MAXLENGTH='10' STYLE='font-size: 8pt; font-family: Verdana, Arial, Helvetica, sans-serif'>");
				html.append(System.getProperty("line.separator"));
				html.append("           <IMG SRC='" + resources.getString("LocaleFolder") + "/images/txt_to.jpg'>");
				html.append(System.getProperty("line.separator"));
				html.append("           <INPUT TYPE='text' NAME='dTo' VALUE='" + this.dEnd.substring(0, 10) + "' SIZE='11' MAXLENGTH='10' STYLE='font-size: 8pt; font-family: Verdana, Arial, Helvetica, sans-serif'>");
				html.append(System.getProperty("line.separator"));
				html.append("          <TD BGCOLOR='003B9F' WIDTH='10'><IMG SRC='images/placeholder.gif'></TD>");
				html.append(System.getProperty("line.separator"));
				html.append("         </TR>");
				html.append(System.getProperty("line.separator"));
			}
			html.append("         <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD COLSPAN='12' BGCOLOR='003B9F' HEIGHT='7'><IMG SRC='images/panel_bottom.jpg' WIDTH='620'></TD>");
			html.append(System.getProperty("line.separator"));
			html.append("         </TR>");
			html.append(System.getProperty("line.separator"));

			// Ticking or clearing the box submits the form at once; the box starts ticked when
			// weekend equals "on", which is what browsers send for a ticked box that has no value
			// attribute.
			if (showWeekendCheck)
			{
				html.append("<TR><TD COLSPAN='12' ALIGN='right'><TABLE BORDER='0' CELLPADDING='0' CELLSPACING='0'>");
				html.append("<TR><TD VALIGN='middle'><FONT FACE='Verdana' SIZE='1'>Exclude weekends: </FONT></TD>");

				html.append("<TD VALIGN='middle'><INPUT TYPE='checkbox' ");
				if (weekend.equalsIgnoreCase("on"))
					html.append("CHECKED");
				html.append(" NAME='weekend' ONCLICK='form.submit();'></TD>");
				html.append("</TR></TABLE></TD></TR>");
			}
			// The exclusion prefix is escaped for HTML before it goes back into the input's value.
			if (bExcludeIP)
			{
				html.append("           <TR><TD COLSPAN='12' ALIGN='right'>");
				html.append("\t\t<FONT FACE='Verdana' SIZE='1'>Exclude IPs beginning with</FONT>");
				html.append("\t\t<INPUT TYPE='text' NAME='excludeIP' VALUE='" + EscapeText.escapeTextForHTMLContent(this.sExclude) + "' SIZE='15' MAXLENGTH='15' STYLE='font-size: 8pt; font-family: Verdana, Arial, Helvetica, sans-serif'>");
				html.append("\t    </TD></TR>");
				html.append(System.getProperty("line.separator"));
			}
			html.append("        </TABLE>");
			html.append(System.getProperty("line.separator"));
		}
		return html.toString();
	}

	/**
	 * Writes three tab links (US, BS, OS) to the report URL for the current area; the tab whose
	 * code equals the query's Report value, ignoring case, uses its "-on" image.
	 */
	protected String getUsageStatsTabs()
	{
		String sUrl = m_request.getRequestURI();
		sUrl = sUrl.toLowerCase();
		StringBuffer html = new StringBuffer("");
		html.append("<A HREF='" + m_svrData.getReportUrl() + "?Report=US&area=" + this.strAreaParam + "'><IMG SRC='images/uf");

		CUrlQueryStr query = new CUrlQueryStr(m_request.getQueryString());
		String strReportType = query.getParamValue("Report");

		if (strReportType.equalsIgnoreCase("US"))
			html.append("-on");
		html.append(".gif' BORDER='0'></A>");

		html.append("<A HREF='" + m_svrData.getReportUrl() + "?Report=BS&area=" + this.strAreaParam + "'><IMG SRC='images/browser");
		if (strReportType.equalsIgnoreCase("BS"))
			html.append("-on");
		html.append(".gif' BORDER='0'></A>");

		html.append("<A HREF='" + m_svrData.getReportUrl() + "?Report=OS&area=" + this.strAreaParam + "'><IMG SRC='images/os");
		if (strReportType.equalsIgnoreCase("OS"))
			html.append("-on");
		html.append(".gif' BORDER='0'></A>");

		html.append("<IMG SRC='images/usageline.gif' WIDTH='169'>");
		return html.toString();
	}

	/**
	 * Lists the six date options in a fixed order; selecting one submits the form, and
	 * getDateOptionItem marks the option that matches the current date field.
	 */
	protected String getReportControlsDateRange()
	{
		StringBuffer html = new StringBuffer("");
		html.append("              <SELECT NAME='date' ONCHANGE='form.submit();' STYLE='font-size: 8pt; font-family: Verdana, Arial, Helvetica, sans-serif'>");
		html.append(System.getProperty("line.separator"));
		html.append(getDateOptionItem(Report.DateOptionAll, "All"));
		html.append(getDateOptionItem(Report.DateOptionLastDays1, "Last 24 Hours"));
		html.append(getDateOptionItem(Report.DateOptionLastDays7, "Last 7 Days"));
		html.append(getDateOptionItem(Report.DateOptionLastDays30, "Last 30 Days"));
		html.append(getDateOptionItem(Report.DateOptionLastDays90, "Last 90 Days"));
		html.append(getDateOptionItem(Report.DateOptionCustom, "Custom"));
		html.append("              </SELECT>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	/**
	 * Worked example: with date "d7" and strItem "d7" the result is "<OPTION VALUE='d7'
	 * SELECTED>Last 7 Days</OPTION>" followed by a newline. When date is "", the All option, whose
	 * value is also "", is the one selected.
	 */
	protected String getDateOptionItem(String strItem, String strText)
	{
		String strDate = date;
		String strRet = "<OPTION VALUE='" + strItem + "'";

		if (strDate.equalsIgnoreCase(strItem))
			strRet += " SELECTED";
		strRet += ">" + strText + "</OPTION>\n";

		return strRet;
	}

	/**
	 * In print mode a blank 200-wide div holds the layout in place of the select.
	 */
	public String getReportList()
	{
		if (print == 1)
			return "<div style='width:200'>&nbsp;</div>";
		// Index 0 is the "View another report" placeholder, which the onchange handler ignores;
		// any other option's value is used as the URL to navigate to.
		StringBuffer buff = new StringBuffer("         <select size='1' name='1stReport' onchange='var nIdx=this.selectedIndex;if(nIdx!=0)window.location=this.options[nIdx].value;' style='font-family: Verdana; font-size: 8pt'>");
		buff.append("          <option>&lt;View another report&gt;</option>");
		buff.append(this.m_strItemData);
		buff.append("         </select>");
		return buff.toString();
	}

	/**
	 * Defines the "home" map, which the header image uses through USEMAP. Its one rectangle links
	 * to the request URI with only the area parameter.
	 */
	public String GetImageMap()
	{
		StringBuffer html = new StringBuffer("");
		html.append("     <MAP NAME='home'>");
		html.append(System.getProperty("line.separator"));
		html.append("      <AREA SHAPE='RECT' COORDS='290,5 430,45' HREF='");
		html.append(m_request.getRequestURI() + "?" + "area" + "=" + this.strAreaParam);
		html.append("' ALT='Reports'>");
		html.append(System.getProperty("line.separator"));
		html.append("     </MAP>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	/**
	 * Draws the header images, the bold title and the date-range line below it in a two-row table.
	 */
	public String GetReportTitle()
	{
		StringBuffer html = new StringBuffer("");
		html.append(GetImageMap());
		html.append("     <table border='0' cellspacing='0' cellpadding='0'>");
		html.append(System.getProperty("line.separator"));
		html.append("      <tr>");
		html.append(System.getProperty("line.separator"));
		html.append("       <td valign='top' COLSPAN='2' HEIGHT='9'><IMG SRC='images/header_top.jpg' BORDER='0'></td>");
		html.append(System.getProperty("line.separator"));
		html.append("       <td valign='top' ROWSPAN='2'><img border='0' src='" + resources.getString("LocaleFolder") + "/images/header_right.jpg' IS USEMAP='#home'></td>");
		html.append(System.getProperty("line.separator"));
		html.append("      </tr>");
		html.append(System.getProperty("line.separator"));
		html.append("      <TR>");
		html.append(System.getProperty("line.separator"));
		html.append("       <TD WIDTH='15'>&nbsp;</TD>");
		html.append(System.getProperty("line.separator"));
		html.append("       <TD VALIGN='top' ALIGN='left'>");
		html.append(System.getProperty("line.separator"));
		html.append("        <FONT SIZE='3' FACE='Verdana, Arial, Helvetica, sans-serif'><B>" + title + "</B></FONT>");
		html.append(System.getProperty("line.separator"));
		html.append("        <FONT SIZE='1'><BR></FONT>");
		html.append(System.getProperty("line.separator"));
		html.append(this.getReportDateRange());
		html.append(System.getProperty("line.separator"));
		html.append("       </TD>");
		html.append(System.getProperty("line.separator"));
		html.append("      </TR>");
		html.append(System.getProperty("line.separator"));
		html.append("     </table>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	/**
	 * A non-empty date option shows the date parts of dStart and dEnd. The empty option shows
	 * "All", even though getDateOptionValue still fills dStart and dEnd in that case.
	 */
	protected String getReportDateRange()
	{
		String html = "";

		if (this.date != null && ! this.date.isEmpty())
			html += "<FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>Date Range: " + this.dStart.substring(0, 10).trim() + " - " + this.dEnd.substring(0, 10).trim() + "</FONT>";
		else
			html += "<FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>Date Range: All</FONT>";
		return html;
	}

	/**
	 * Turns counts into rounded percentage labels of total. For example, 5 of 20 gives "25%", and
	 * 1 of 300 rounds 0.33 to 0 and is shown as "<1%", as is a count of 0.
	 */
	protected ArrayList<String> GetPercentages(ArrayList<Integer> Count, int total)
	{
		if (Count == null)
			return null;
		ArrayList<String> percentages = new ArrayList<String>();
		// A total of zero or less becomes 1, so the float division yields finite percentages.
		if (total <= 0)
			total = 1;
		for (int i = 0; i < Count.size(); i++)
		{
			String perc = Math.round(Count.get(i) * 100.0f / total) + "%";
			if (perc.equalsIgnoreCase("0%"))
				perc = "<1%";
			percentages.add(perc);
		}
		return percentages;
	}

	/**
	 * Writes the chart markup in imageSRC followed by the chart-type radio buttons and the graph
	 * title. It returns "" when no chart is selected.
	 */
	protected String GetReportChart()
	{
		StringBuffer html = new StringBuffer("");
		if (display > 0 && imageSRC != "")
		{
			// Pie and bar charts (1, 2) are skipped when there are no rows, but a line chart (3)
			// is still drawn because its data comes from separate date bins.
			if (display < 3 && firstCol.size() == 0)
				return "";
			html.append("     <IMG SRC='" + resources.getString("LocaleFolder") + "/images/reportsummary_tab.jpg'>");
			html.append(System.getProperty("line.separator"));
			html.append("        <TABLE CELLSPACING='0' CELLPADDING='0' BORDER='0'>");
			html.append(System.getProperty("line.separator"));
			html.append("         <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("          <TD ALIGN='center' VALIGN='middle'>");
			html.append(System.getProperty("line.separator"));
			html.append(imageSRC);
			html.append("           <BR>");
			html.append(System.getProperty("line.separator"));
			if (print != 1 && display != -1)
			{
				html.append("           <FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>");
				html.append(System.getProperty("line.separator"));
				if (displayCaptions != null)
				{
					// At most four captions become radio buttons; button i has value i + 1 and is
					// checked when it equals the current display code.
					for (int i = 0; i <= 3; i++)
					{
						if (i < displayCaptions.length)
						{
							html.append("            <INPUT TYPE='radio' NAME='display' VALUE='" + Integer.toString(i + 1) + "' ONCLICK='form.submit();'");
							if (display == i + 1)
								html.append("CHECKED");
							html.append(">" + displayCaptions[i]);
							html.append(System.getProperty("line.separator"));
						}
					}
				}
				html.append("           </FONT>");
				html.append(System.getProperty("line.separator"));
				html.append("           <BR>");
				html.append(System.getProperty("line.separator"));
				html.append("           <FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + graphTitle + "</FONT>");
				html.append(System.getProperty("line.separator"));
				html.append("          </TD>");
				html.append(System.getProperty("line.separator"));
				html.append("         </TR>");
				html.append(System.getProperty("line.separator"));
				html.append("        </TABLE>");
			}
		}
		return html.toString();
	}

	// builds the Flash chart markup: pie (1), bar (2) or line (3) chart
	protected String GetImageSource(int display, ArrayList<Integer> arrayData, ArrayList<String> arrayCaption, int graphMax)
	{
		// Returns "" when either list is null. Every other case produces an object/embed pair that
		// loads the matching .swf with the same FlashVars string in both places.
		if (arrayCaption == null || arrayData == null)
			return "";

		// Caps the number of plotted entries first at graphMax, then at 100; for example, 250
		// items with graphMax 10 plot 10.
		int num = arrayData.size();
		if (num > graphMax)
			num = graphMax;

		if (num > 100)
			num = 100;

		StringBuffer imageSrc = new StringBuffer("");
		StringBuffer flashVar = new StringBuffer("");

		String swfName = "";
		String strWidth = "";
		String strHeight = "";
		if (display == 1 || display == 2)
		{
			flashVar.append("gnCount=");
			flashVar.append(Integer.toString(num));
			for (int i = 0; i < num; i++)
			{
				int count = arrayData.get(i);
				String index = Integer.toString(i);
				flashVar.append("&gData");
				flashVar.append(index);
				flashVar.append("=");
				flashVar.append(Integer.toString(count));
				flashVar.append("&gCaption");
				flashVar.append(index);
				flashVar.append("=");
				flashVar.append(CUrlQueryStr.escape(arrayCaption.get(i)));
			}
			if (display == 1)
			{
				swfName = "Pie.swf";
				strWidth = "600";
				strHeight = "300";
			}
			else
			{
				swfName = "Bar.swf";
				strWidth = "400";
				strHeight = "250";
			}
		}
		else if (display == 3)
		{
			// For a line chart, the last two captions carry the Y-axis label and the colour, and
			// every other caption labels an X position. The list therefore needs at least two
			// entries, and the number of X captions is not capped by num.
			flashVar.append("gYCaption=" + arrayCaption.get(arrayCaption.size() - 2));
			flashVar.append("&gColor=" + arrayCaption.get(arrayCaption.size() - 1));
			int i;
			for (i = 0; i < num; i++)
				flashVar.append("&gData" + i + "=" + arrayData.get(i));

			for (i = 0; i < arrayCaption.size() - 2; i++)
				flashVar.append("&gCaption" + i + "=" + CUrlQueryStr.escape(arrayCaption.get(i)));

			swfName = "Line.swf";
			strWidth = "400";
			strHeight = "300";
		}

		imageSrc.append("<OBJECT classid='clsid:d27cdb6e-ae6d-11cf-96b8-444553540000' codebase='http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=7,0,0,0'");
		imageSrc.append("id='pieSWF' ALIGN='' WIDTH='");
		imageSrc.append(strWidth);
		imageSrc.append("' HEIGHT='");
		imageSrc.append(strHeight);
		imageSrc.append("' VIEWASTEXT>");

		imageSrc.append("<PARAM NAME='movie' VALUE='images/");
		imageSrc.append(swfName);
		imageSrc.append("'>");
		imageSrc.append("<PARAM NAME=quality VALUE=high>");
		imageSrc.append("<PARAM NAME=FlashVars VALUE='");
		imageSrc.append(flashVar);
		imageSrc.append("'>");
		imageSrc.append("<PARAM NAME='menu' value='false'>");
		imageSrc.append("<EMBED src='images/");
		imageSrc.append(swfName);
		imageSrc.append("' quality=high  NAME='pieSWF' menu='false swLiveConnect='true' WIDTH='");
		imageSrc.append(strWidth);
		imageSrc.append("' HEIGHT='");
		imageSrc.append(strHeight);
		imageSrc.append("' ALIGN='' ");
		imageSrc.append("FlashVars='");
		imageSrc.append(flashVar);
		imageSrc.append("' ");
		imageSrc.append("TYPE='application/x-shockwave-flash' PLUGINSPAGE='http://www.macromedia.com/go/getflashplayer'>");
		imageSrc.append("</EMBED>");
		imageSrc.append("</OBJECT>");

		return imageSrc.toString();
	}

	/**
	 * Hands the statement to the database manager; updateDatabase runs each of its UPDATE
	 * statements through here.
	 */
	protected void ExecuteUpdate(String strQuery)
	{
		dbMgr.ExecuteUpdate(strQuery);
	}

	protected void ExecuteUpdateNoCommit(String strQuery)
	{
		dbMgr.ExecuteUpdateNoCommit(strQuery);
	}

	/**
	 * Returns the value of the first request cookie whose name matches without regard to case, or
	 * "" when the name is null, the request has no cookies or none matches.
	 */
	protected String GetCookie(String strCookieName)
	{
		if (strCookieName == null)
			return "";

		Cookie[] arr = m_request.getCookies();
		if (arr != null)
		{
			for (int i = 0; i < arr.length; ++i)
			{
				if (arr[i].getName().equalsIgnoreCase(strCookieName))
				{
					return arr[i].getValue();
				}
			}
		}

		return "";
	}

	/**
	 * No path or maximum age is set, so under the Servlet API default of -1 the cookie lasts only
	 * for the browser session.
	 */
	protected void SetCookie(String strCookieName, String strCookieValue)
	{
		if (strCookieName == null || strCookieValue == null)
			return;

		m_response.addCookie(new Cookie(strCookieName, strCookieValue));
	}

	/**
	 * Reads only the raw query string through CUrlQueryStr, not form fields sent in a POST body. A
	 * null or empty value yields defaultVal; any other value passes through EscapeText.forSql
	 * before it is returned.
	 */
	protected String GetServerVar(String serverVar, String defaultVal)
	{
		CUrlQueryStr query = new CUrlQueryStr(m_request.getQueryString());
		String value = query.getParamValue(serverVar);

		if (value == null || value.isEmpty())
			return defaultVal;

		return EscapeText.forSql(value);
	}

	/**
	 * Returns the start and end formatted as "MM/dd/yyyy HH:mm:ss" and joined with no separator,
	 * so the start is characters 0-19 and the end is characters 19-38. Days of zero or less give
	 * "".
	 */
	protected String GetDateRange(int days)
	{
		if (days <= 0)
			return "";

		Date cDateEnd = new Date();
		// The long literals keep the product out of int range: for 29 days it is 2,505,600,000 ms,
		// which is above the int maximum of 2,147,483,647.
		long span = days * 24L * 60L * 60L * 1000L; // one day = 24*60*60*1000 milliseconds
		Date cDateStart = new Date(cDateEnd.getTime() - span);

		return FormatDateTime(cDateStart) + FormatDateTime(cDateEnd);
	}

	/**
	 * Each formatter call creates its own SimpleDateFormat, so no formatter state is shared
	 * between requests; the JVM's default time zone and locale apply.
	 */
	protected String FormatDate(Date d)
	{
		Format formatter = new SimpleDateFormat("MM/dd/yyyy");
		return formatter.format(d);
	}

	protected String FormatDateTime(Date d)
	{
		Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		return formatter.format(d);
	}

	protected String FormatTime(Date d)
	{
		Format formatter = new SimpleDateFormat("HH:mm");
	    return formatter.format(d);
	}

	/**
	 * Parsing with a ParsePosition returns null instead of throwing when the text does not start
	 * with a date. Text after the "MM/dd/yyyy" part, such as a time, is ignored.
	 */
	protected Date FormatStringAsDate(String s)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		return formatter.parse(s, new ParsePosition(0));
	}

	/**
	 * Steps: resolve the option code, resolve the custom bounds, check them, save all three to
	 * cookies, then derive dStart and dEnd from the option. Always returns true.
	 */
	protected boolean getDateOptionValue()
	{
		// Get Date value
		this.date = m_request.getParameter(Report.NameDateOption);
		// getParameter covers both query-string and form values. Only when the parameter is absent
		// does the saved cookie supply the option, and an empty or missing cookie gives "",
		// meaning all dates.
		if (date == null)
		{
			String cDate = GetCookie(Report.NameDateOption);
			if (cDate != null && !cDate.isEmpty())
				this.date = cDate;
			else
				this.date = "";
		}

		// Get Date From and Date To values

		String strQuery = m_request.getQueryString();
		// The custom bounds are read from the query string only; the cookie values are taken over
		// only when both query values are empty and both cookies are non-empty.
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		String strFrom = curlQuery.getParamValue(Report.NameDateFrom);
		String strTo = curlQuery.getParamValue(Report.NameDateTo);

		if (strFrom.isEmpty() && strTo.isEmpty())
		{
			String strCookieFrom = GetCookie(Report.NameDateFrom);
			String strCookieTo = GetCookie(Report.NameDateTo);

			if (strCookieTo != null && strCookieFrom != null && !strCookieFrom.isEmpty() && !strCookieTo.isEmpty())
			{
				dFrom = strCookieFrom;
				dTo = strCookieTo;
			}
		}

		// 29 days back from now plus today covers 30 calendar dates. substring(0, 10) of the
		// result is the start date and substring(19, 29) is the end date.
		String defaultDateRange = GetDateRange(29); // get last 30 days
		Matcher match = datePattern.matcher(dFrom);
		if (!match.find())
			dFrom = defaultDateRange.substring(0, 10);

		match = datePattern.matcher(dTo);
		if (!match.find())
			dTo = defaultDateRange.substring(19, 29);

		// Writing all three values back keeps the choice for the next request that comes without
		// these parameters.
		SetCookie(Report.NameDateOption, date);
		SetCookie(Report.NameDateFrom, dFrom);
		SetCookie(Report.NameDateTo, dTo);

		// Process date range
		String strDate = date;
		Date cDateEnd = new Date();
		Date cDateStart = null;
		// "d1" is a rolling 24 hours with exact times. "d7", "d30" and "d90" widen to whole days,
		// from midnight of the start date to 23:59:59 of today.
		if (strDate.equalsIgnoreCase(Report.DateOptionLastDays1))
		{
			long span = 24L * 60 * 60 * 1000; // one day = 24*60*60*1000 milliseconds
			cDateStart = new Date(cDateEnd.getTime() - span);
			dStart = FormatDateTime(cDateStart);
			dEnd = FormatDateTime(cDateEnd);
		}
		else if (strDate.equalsIgnoreCase(Report.DateOptionLastDays7))
		{
			long span = 7L * 24 * 60 * 60 * 1000; // 7 days
			cDateStart = new Date(cDateEnd.getTime() - span);
			dStart = FormatDate(cDateStart) + " 00:00:00";
			dEnd = FormatDate(cDateEnd) + " 23:59:59";
		}
		else if (strDate.equalsIgnoreCase(Report.DateOptionLastDays30))
		{
			long span = 30L * 24 * 60 * 60 * 1000; // 30 days
			cDateStart = new Date(cDateEnd.getTime() - span);
			dStart = FormatDate(cDateStart) + " 00:00:00";
			dEnd = FormatDate(cDateEnd) + " 23:59:59";
		}
		else if (strDate.equalsIgnoreCase(Report.DateOptionLastDays90))
		{
			long span = 90L * 24 * 60 * 60 * 1000; // 90 days
			cDateStart = new Date(cDateEnd.getTime() - span);
			dStart = FormatDate(cDateStart) + " 00:00:00";
			dEnd = FormatDate(cDateEnd) + " 23:59:59";
		}
		else
		{
			// Both the custom option and the All option land here and use the checked dFrom and
			// dTo as whole days.
			dStart = dFrom + " 00:00:00";
			dEnd = dTo + " 23:59:59";
		}
		return true;
	}

	/**
	 * Returns the text after the last slash, e.g. "/a/b/page.htm" gives "page.htm". A trailing
	 * slash is removed by recursion first, so "/a/b/" gives "b", and text with no slash is
	 * returned whole.
	 */
	protected String GetPageName(String pageUrl)
	{
		StringBuffer strTemp = new StringBuffer(pageUrl);
		// get page name
		int npos = strTemp.lastIndexOf("/");
		if (npos == strTemp.length() - 1) // is last char
		{
			return GetPageName(strTemp.substring(0, strTemp.length() - 1));
		}
		if (npos >= 0)
			strTemp = strTemp.delete(0, npos + 1);
		return strTemp.toString();
	}

	// PRINTING functions

	protected String getReportHeading()
	{
		// Puts the "report details" tab image above the table, spanning numCOl columns after one
		// empty leading cell.
		StringBuffer html = new StringBuffer("");
		html.append("     <TABLE WIDTH='600' CELLPADDING='0' CELLSPACING='0' BORDER='0'>");
		html.append(System.getProperty("line.separator"));
		html.append("      <TR>");
		html.append(System.getProperty("line.separator"));
		html.append("       <TD></TD>");
		html.append(System.getProperty("line.separator"));
		html.append("       <TD COLSPAN='" + numCOl + "' ALIGN='bottom'>");
		html.append(System.getProperty("line.separator"));
		html.append("        <IMG SRC='" + resources.getString("LocaleFolder") + "/images/reportdetails_tab.jpg'>");
		html.append(System.getProperty("line.separator"));
		html.append("       </TD>");
		html.append(System.getProperty("line.separator"));
		html.append("      </TR>");
		html.append(System.getProperty("line.separator"));
		html.append("     </TABLE>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	/**
	 * The two leading empty cells line up with the bullet and expand-icon cells of each data row.
	 */
	protected String getStandardColumnHeaders()
	{
		StringBuffer html = new StringBuffer("");
		html.append("       <TD COLSPAN='2'></TD>");
		for (int i = 0; i < numCOl; i++)
		{
			html.append("     <TD ALIGN='" + col_align[i] + "' WIDTH='" + col_width[i] + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("      <FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'><B>" + col_head[i] + "</B></FONT>");
			html.append(System.getProperty("line.separator"));
			html.append("     </TD>");
			html.append(System.getProperty("line.separator"));
		}
		return html.toString();
	}

	/**
	 * Adds the checkbox-column cell only when checkboxes are shown, so separator lines stay
	 * aligned with the data. Callers pass height 2 under the headers and 1 between rows.
	 */
	protected String getReportRowSep(int height)
	{
		StringBuffer html = new StringBuffer("");
		html.append("      <TR>");
		html.append(System.getProperty("line.separator"));
		if (print != 1 && problemSolved == 1)
		{
			html.append("       <TD></TD>");
			html.append(System.getProperty("line.separator"));
		}
		html.append(this.getStandardReportRowSep(height));
		html.append("      </TR>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	protected String getStandardReportRowSep(int height)
	{
		StringBuffer html = new StringBuffer("");
		html.append("       <TD COLSPAN='2'></TD>");
		html.append(System.getProperty("line.separator"));
		html.append("       <TD COLSPAN='" + numCOl + "'><IMG SRC='images/line.gif' HEIGHT='" + height + "' WIDTH='100%'></TD>");
		html.append(System.getProperty("line.separator"));
		return html.toString();
	}

	/**
	 * Sums the first min(size, 10) counts and expresses them as a truncated integer percent of
	 * total. For example, 60 of 200 gives "The Top 10 represent 30 % of the total.", and a sum of
	 * 59 gives 29.
	 */
	protected String GetGraphTitle(ArrayList<Integer> topicCount, int total)
	{
		int nSum = topicCount.size();
		if (nSum > 10)
			nSum = 10;
		int nDataSum = GetDataSum(topicCount, nSum);
		if (total <= 0)
			total = 1;

		return "The Top " + nSum + " represent " + (nDataSum * 100) / total + " % of the total.";
	}

	// get data sum for a specific range
	protected int GetDataSum(ArrayList<Integer> topicCount, int Max)
	{
		// Adds the first Max entries and stops early when the list is shorter, so Max larger than
		// the size sums everything.
		int ret = 0;
		for (int i = 0; i < Max && i < topicCount.size(); i++)
			ret += topicCount.get(i);
		return ret;
	}

	/**
	 * Returns the sub-rows of row ktr, each with a "..." marker cell and three HTML-escaped
	 * values. A missing or null entry gives "", and any exception while building drops the partly
	 * built rows and returns "".
	 */
	protected String getDetailReportData(int ktr)
	{
		StringBuffer html = new StringBuffer("");
		if (firstColDetail != null && ktr < firstColDetail.size())
		{
			if (firstColDetail.get(ktr) == null)
				return "";
			try
			{

				for (int j = 0; j < firstColDetail.get(ktr).size(); j++)
				{
					html.append("    <TR ONMOUSEOVER=\"this.bgColor='lightyellow';\" ONMOUSEOUT=\"this.bgColor='FFFFFF';\">");
					html.append(System.getProperty("line.separator"));
					html.append("     <TD WIDTH='10' VALIGN='top'>...</TD>");
					html.append(System.getProperty("line.separator"));
					html.append("     <TD ALIGN='" + col_align[0] + "' WIDTH='" + col_width[0] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(firstColDetail.get(ktr).get(j)) + "</FONT></TD>");
					html.append(System.getProperty("line.separator"));
					html.append("     <TD ALIGN='" + col_align[1] + "' WIDTH='" + col_width[1] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(secondColDetail.get(ktr).get(j)) + "</FONT></TD>");
					html.append(System.getProperty("line.separator"));
					html.append("     <TD ALIGN='" + col_align[2] + "' WIDTH='" + col_width[2] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(thirdColDetail.get(ktr).get(j)) + "</FONT></TD>");
					html.append(System.getProperty("line.separator"));
					html.append("    </TR>");
					html.append(System.getProperty("line.separator"));
				}
			}
			catch (Exception ex)
			{
				return "";
			}
		}
		return html.toString();
	}

	protected String getStandardReportData(int ktr)
	{
		// The bullet cell is drawn only for the first ten rows, when the chart is a pie or bar
		// chart and legend is 1. Its colour variable is the row index, the same index the chart
		// uses for the entry at that position.
		StringBuffer html = new StringBuffer("");
		// display bullet
		if (ktr < 10 && (display == 1 || display == 2) && legend == 1)
		{
			html.append("      <TD WIDTH='10' HEIGHT='10' VALIGN='middle'>");
			html.append("            <OBJECT classid='clsid:d27cdb6e-ae6d-11cf-96b8-444553540000' codebase='http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=7,0,0,0'");
			html.append(System.getProperty("line.separator"));
			html.append("ALIGN='' WIDTH='10' HEIGHT='10' VIEWASTEXT>");
			html.append(System.getProperty("line.separator"));
			html.append("                  <PARAM NAME='movie' VALUE='images/legend.swf'>");
			html.append(System.getProperty("line.separator"));
			html.append("                  <PARAM NAME=quality VALUE=high>");
			html.append(System.getProperty("line.separator"));
			html.append("                  <PARAM NAME=FlashVars VALUE='gnColor=" + ktr + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("                  <PARAM NAME='menu' value='false'>");
			html.append(System.getProperty("line.separator"));
			html.append("                  <EMBED src='images/legend.swf' quality=high menu='false WIDTH='10' HEIGHT='10' ALIGN='' ");
			html.append(System.getProperty("line.separator"));
			html.append("FlashVars='gnColor=" + ktr + "' ");
			html.append("TYPE='application/x-shockwave-flash' PLUGINSPAGE='http://www.macromedia.com/go/getflashplayer'>");
			html.append(System.getProperty("line.separator"));
			html.append("                  </EMBED>");
			html.append(System.getProperty("line.separator"));
			html.append("            </OBJECT>");
			html.append(System.getProperty("line.separator"));
			html.append("      </TD>");
		}
		else
		{
			html.append("     <TD></TD>");
			html.append(System.getProperty("line.separator"));
		}

		// display expand icon
		if (expandResults == 1 && print != 1 && firstColDetail != null && ktr < firstColDetail.size())
		{
			// A row with zero or one detail entry has nothing to expand. Otherwise the plus icon
			// gets ID "Item" + ktr, which is the name showDetail swaps.
			if (firstColDetail.get(ktr) == null || firstColDetail.get(ktr).size() <= 1) // nothing to expand
				html.append("       <TD WIDTH='10' HEIGHT='10'>&nbsp;</TD>");
			else
				html.append("       <TD WIDTH='10' HEIGHT='10'><IMG SRC='images/plus.gif' ID='Item" + ktr + "'></TD>");
		}
		else
			html.append("       <TD WIDTH='10' HEIGHT='10'>&nbsp;</TD>");
		html.append(System.getProperty("line.separator"));

		// display data
		html.append("     <TD ALIGN='" + col_align[0] + "' WIDTH='" + col_width[0] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(firstCol.get(ktr)) + "</FONT></TD>");
		html.append(System.getProperty("line.separator"));
		html.append("     <TD ALIGN='" + col_align[1] + "' WIDTH='" + col_width[1] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(secondCol.get(ktr)) + "</FONT></TD>");
		html.append(System.getProperty("line.separator"));
		html.append("     <TD ALIGN='" + col_align[2] + "' WIDTH='" + col_width[2] + "'><FONT SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + EscapeText.escapeTextForHTMLContent(thirdCol.get(ktr)) + "</FONT></TD>");
		return html.toString();
	}

	/**
	 * Renders at most max rows and never more than firstCol has; max of zero or less renders none.
	 * Each data row is followed by a hidden detail row and a one-pixel separator.
	 */
	protected String getReportData()
	{
		StringBuffer html = new StringBuffer("");
		for (int ktr = 0; ktr < max && ktr < firstCol.size(); ktr++)
		{
			html.append("      <TR ONMOUSEOVER=\"this.bgColor='lightyellow';\" ONMOUSEOUT=\"this.bgColor='FFFFFF';\"");
			if (expandResults == 1)
			{
				if (firstColDetail != null && ktr < firstColDetail.size())
				{
					// Only rows with more than one detail entry get the pointer cursor and the
					// click handler that opens "Item" + ktr + "_Detail".
					if (firstColDetail.get(ktr) != null && firstColDetail.get(ktr).size() > 1)
						html.append(" STYLE='cursor:hand;' ONCLICK=\"showDetail( 'Item" + ktr + "' )\"");
				}
			}
			html.append(">");
			html.append(System.getProperty("line.separator"));
			if (print != 1 && problemSolved == 1)
			{
				if (id != null && ktr < id.size())
				{
					if (id.get(ktr) != null)
					{
						// The checkbox is named "r" + row index, and its value is the row's id;
						// updateDatabase reads these names back as r0 to r(max-1).
						html.append("       <TD WIDTH='10'><INPUT TYPE='checkbox' NAME='r" + ktr + "' VALUE='" + id.get(ktr) + "'></TD>");
						html.append(System.getProperty("line.separator"));
					}
				}
			}

			html.append(this.getStandardReportData(ktr));
			html.append("      </TR>");
			html.append(System.getProperty("line.separator"));
			html.append("     <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("         <TD COLSPAN='2'></TD>");

			if (problemSolved == 1)
				html.append("       <TD></TD>");
			// The DIV ID must be "Item" + ktr + "_Detail" so showDetail can find it. It starts
			// hidden, so detail rows show only after a click.
			html.append("         <TD COLSPAN='" + numCOl + "'><DIV ID='Item" + ktr + "_Detail' style='display:none;'><TABLE WIDTH='100%' border='0' cellpadding='0' cellspacing='0'>");

			if (expandResults == 1)
				html.append(this.getDetailReportData(ktr));

			html.append("     </TABLE></DIV></TD></TR>");
			html.append(this.getReportRowSep(1));
		}
		return html.toString();
	}

	/**
	 * Draws the header row and a two-pixel separator only when there is at least one row.
	 */
	protected String getReportColumnHeaders()
	{
		StringBuffer html = new StringBuffer("");
		if (firstCol.size() > 0)
		{
			html.append("      <TR>");
			html.append(System.getProperty("line.separator"));
			if (print != 1 && problemSolved == 1)
			{
				html.append("       <TD></TD>");
				html.append(System.getProperty("line.separator"));
			}
			html.append(this.getStandardColumnHeaders());
			html.append("      </TR>");
			html.append(System.getProperty("line.separator"));
			html.append(this.getReportRowSep(2));
		}
		return html.toString();
	}

	/**
	 * With rows present, this draws the heading, the column headers, the rows and, when checkboxes
	 * are shown, the remove button. With no rows it shows errorMessage instead.
	 */
	protected String getReportDetails()
	{
		StringBuffer html = new StringBuffer("");
		if (firstCol.size() > 0)
		{
			html.append("     <TABLE WIDTH='600' BORDER='0' CELLPADDING='0' CELLSPACING='0'>");
			html.append(System.getProperty("line.separator"));
			html.append("      <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("       <TD ALIGN='right'>");
			html.append(System.getProperty("line.separator"));
			html.append(this.getReportHeading());
			html.append("       </TD>");
			html.append(System.getProperty("line.separator"));
			html.append("      </TR>");
			html.append(System.getProperty("line.separator"));
			html.append("      <TR>");
			html.append(System.getProperty("line.separator"));
			html.append("       <TD ALIGN='right'>");
			html.append(System.getProperty("line.separator"));
			html.append("       <TABLE WIDTH='600' BORDER='0' CELLPADDING='1' CELLSPACING='0' >");
			html.append(System.getProperty("line.separator"));

			//repeat entire form:
			html.append("        </FORM><FORM ACTION='" + m_request.getRequestURI() + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("     <INPUT TYPE='hidden' NAME='Report' VALUE='" + EscapeText.escapeTextForHTMLContent(ReportName) + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("         <INPUT TYPE='hidden' NAME='date' VALUE='" + EscapeText.escapeTextForHTMLContent(this.date) + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("         <INPUT TYPE='hidden' NAME='display' VALUE='" + display + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("         <INPUT TYPE='hidden' NAME='max' VALUE='" + max + "'>");
			html.append(System.getProperty("line.separator"));
			html.append("         <INPUT TYPE='hidden' NAME='print' VALUE='0'>");
			html.append(System.getProperty("line.separator"));
			// action=hide is the value updateDatabase requires before it marks any checked row;
			// print=0 returns to the interactive view.
			html.append("         <INPUT TYPE='hidden' NAME='action' VALUE='hide'>");
			html.append(System.getProperty("line.separator"));
			html.append("     <INPUT TYPE='hidden' NAME='area' VALUE='" + this.strAreaParam + "'>");
			html.append(System.getProperty("line.separator"));

			html.append(this.getReportColumnHeaders());
			html.append(this.getReportData());
			html.append("       </TABLE>");
			html.append(System.getProperty("line.separator"));
			if (print != 1 && problemSolved == 1 && firstCol.size() > 0)
			{
				html.append("       <BR>");
				html.append(System.getProperty("line.separator"));
				html.append("       <TABLE WIDTH='600' BORDER='0'>");
				html.append(System.getProperty("line.separator"));
				html.append("        <TR>");
				html.append(System.getProperty("line.separator"));
				html.append("         <TD ALIGN='left'>");
				html.append(System.getProperty("line.separator"));
				html.append("          <INPUT TYPE='image' SRC='" + resources.getString("LocaleFolder") + "/images/btn_clearresolved.jpg' ALT='" + resources.getString("Remove Selected Items") + "' BORDER='0'>");
				html.append(System.getProperty("line.separator"));
				html.append("         </TD>");
				html.append(System.getProperty("line.separator"));
				html.append("        </TR>");
				html.append(System.getProperty("line.separator"));
				html.append("       </TABLE>");
				html.append(System.getProperty("line.separator"));
			}
			html.append("      </FORM>");
			html.append(System.getProperty("line.separator"));
			html.append("       </TD>");
			html.append(System.getProperty("line.separator"));
			html.append("      </TR>");
			html.append(System.getProperty("line.separator"));
			html.append("     </TABLE>");
			html.append(System.getProperty("line.separator"));
		}
		else
		{ // error message
			// With no rows and no message set, the generic no-results text is used, except for
			// report "QT", which stays blank unless its subclass set a message.
			if (errorMessage.isEmpty() && !ReportName.equalsIgnoreCase("QT"))
			{
				errorMessage = resources.getString("gNoResultsError");
			}
			if (!errorMessage.isEmpty())
			{
				html.append("     <CENTER>");
				html.append(System.getProperty("line.separator"));
				html.append("      <BR>");
				html.append(System.getProperty("line.separator"));
				html.append("      <FONT COLOR='red' SIZE='1' FACE='Verdana, Arial, Helvetica, sans-serif'>" + errorMessage + "</FONT>");
				html.append(System.getProperty("line.separator"));
				html.append("      <BR>");
				html.append(System.getProperty("line.separator"));
				html.append("     </CENTER>");
				html.append(System.getProperty("line.separator"));
			}
		}
		return html.toString();
	}

	// utility functions

	protected ArrayList<String> formatDates(ArrayList<Date> errorTime)
	{
		// Formats each Date as "MM/dd/yyyy" in list order; a null list gives null.
		if (errorTime == null)
			return null;
		ArrayList<String> dates = new ArrayList<String>();
		for (int i = 0; i < errorTime.size(); i++)
			dates.add(FormatDate(errorTime.get(i)));
		return dates;
	}

	/**
	 * Inserts spaces into long strings in place so they can wrap in narrow cells. Each break falls
	 * after the last slash, or failing that the last space, within the preceding 30 characters, or
	 * else at a fixed 30-character step.
	 */
	protected void CropText(ArrayList<String> text)
	{
		if (text == null)
			return;
		for (int i = 0; i < text.size(); i++)
		{
			int len = text.get(i).length();
			int npos;
			// len is the length before any insertion. After a break at p the next check is p + 31,
			// which skips the inserted space. Example: 40 characters with no slash or space get a
			// space after index 29 (30 characters, space, 10 characters), and the next check at 60
			// ends the loop.
			for (int pos = 29; pos < len; pos++, pos += 30)
			{
				// Example: with a slash at index 20, 29 - 20 = 9 < 30, so the break moves to 20
				// and the space goes right after the slash.
				npos = text.get(i).lastIndexOf("/", pos - 1);
				if (npos == -1)
				{
					npos = text.get(i).lastIndexOf(" ", pos - 1);
					if (npos != -1 && pos - npos < 30)
						pos = npos;
				}
				else if (pos - npos < 30)
					pos = npos;

				String temp = text.get(i).substring(0, pos + 1) + " " + text.get(i).substring(pos + 1);
				text.set(i, temp);
			}
		}
	}

	/**
	 * For Derby the text is wrapped in DATE() as given. For Oracle, TO_DATE uses a mask that
	 * matches the "MM/dd/yyyy HH:mm:ss" output of FormatDateTime. For isSQLDB the text is
	 * single-quoted. Any other database gets the text unchanged.
	 */
	protected String GetSQLDate(String cDate)
	{
		String strRet = cDate;
		if (dbMgr.isDerbyDB())
			strRet = "DATE(" + cDate + ")";
		else if (dbMgr.isOracleDB())
			strRet = "TO_DATE('" + cDate + "', 'MM/DD/YYYY HH24:MI:SS')";
		else if (dbMgr.isSQLDB())
			strRet = "'" + cDate + "'";
		return strRet;
	}

	/**
	 * Builds a leading-substring expression, e.g. "col" and 5 give "SUBSTR(col,1, 5)" on Derby or
	 * Oracle and "Left(col,5)" for isSQLDB. Any other database gets "".
	 */
	protected String GetLeftSubstrFunction(String strData, int length)
	{
		String strRet = "";

		if (dbMgr.isDerbyDB() || dbMgr.isOracleDB())
			strRet = "SUBSTR(" + strData + ",1, " + length + ")";
		else if (dbMgr.isSQLDB())
			strRet = "Left(" + strData + "," + length + ")";

		return strRet;
	}

	// This method is used for checking if a table is empty,
	// NOTE: it is not efficient
	protected boolean IsEmpty(String strTableName)
	{

		// Returns true only when COUNT(*) reads exactly 0. A SQL error is logged and gives false,
		// and the finally block closes the result set, the statement and the connection in that
		// order on every path.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean bEmpty = false;

		try
		{
			conn = dbMgr.GetConnection();

			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(*) AS nCount FROM " + strTableName);
			if (rs.next())
			{
				if (rs.getInt("nCount") == 0)
					bEmpty = true;
			}
		}
		catch (SQLException ex)
		{
			logger.warn("", ex);
			return bEmpty;
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

		return bEmpty;
	}

	/**
	 * Does nothing unless action is "hide" (ignoring case). Each checked box r0 to r(max-1) then
	 * produces its own UPDATE, which sets problemColumn to 1 for the matching row within the
	 * current areas.
	 */
	protected void updateDatabase(String action, String table, String column, int max, String problemColumn, int isNum)
	{
		if (action.equalsIgnoreCase("hide"))
		{
			for (int i = 0; i < max; i++)
			{
				// The checkbox values come from the query string, which is where the GET form in
				// getReportDetails sends them; unchecked boxes are absent and read as "".
				String r = GetServerVar("r" + i, "");

				if (!r.isEmpty())
				{
					String sql = "UPDATE " + table + " SET " + problemColumn + "=1 WHERE " + column + "=";
					// Text keys are wrapped in single quotes. Numeric keys (isNum == 1) must parse
					// as an int, and a value that does not is skipped without running any
					// statement.
					if (isNum != 1) // is not a number
						sql += "'";
					else
					{
						try
						{
							Integer.parseInt(r);
						}
						catch (NumberFormatException ex)
						{
							continue;
						}
					}
					sql += r;
					if (isNum != 1)
						sql += "'";
					// Example: table T, key column k, value 42, isNum 1 and one area a give
					// "UPDATE T SET <problemColumn>=1 WHERE k=42 AND (ha_AreaName='a')".
					sql += " AND (" + strAreaQuery + ")";
					ExecuteUpdate(sql);
				}
			}
		}
	}

	/**
	 * A non-positive total returns the bare number with no percent sign, and negative counts show
	 * "<1%".
	 */
	protected String toPercent(int nNum, int nTotal)
	{
		if (nTotal <= 0)
			return Integer.toString(nNum);
		if (nNum < 0)
			return "<1%";
		// The division is integer division before Math.round, so the result is truncated: 1 of 3
		// gives "33%", 2 of 3 gives "66%", and 0 shows as "<1%".
		String sPercent = (Math.round(nNum * 100 / nTotal)) + "%";
		if (sPercent.equalsIgnoreCase("0%"))
			sPercent = "<1%";
		return sPercent;
	}

	/**
	 * Like GetGraphTitle, but the number of entries is also capped by nMaxEntries, and the text
	 * has no space before "%". For example, with 4 entries summing 30 of 90, it says "The Top 4
	 * represent 33% of the total."
	 */
	protected String GetGraphTitle3(ArrayList<Integer> cData, int nDataTotal, int nMaxEntries)
	{
		int nSum = cData.size();
		if (nSum > nMaxEntries)
			nSum = nMaxEntries;

		if (nSum > 10)
			nSum = 10; // only display top 10

		int nDataSum = GetDataSum(cData, nSum);

		if (nDataTotal <= 0)
			nDataTotal = 1;

		return "The Top " + nSum + " represent " + (Math.round(nDataSum * 100 / nDataTotal)) + "% of the total.";
	}

	/**
	 * Counts query rows into equal time bins for a line chart. It adds one count per bin to
	 * dataArray and fills captions[0] and captions[1] with the range ends and captions[2] with the
	 * unit name, so captions needs at least three slots. The rows must be in ascending order of
	 * sortField; on failure errorMessage is set and false is returned.
	 */
	protected boolean GetDataGroupedByDate(String strSQL, int max, String sortField, ArrayList<Integer> dataArray, String[] captions, String dStart, String dEnd,
			boolean bExcludeWeekends)
	{
		Connection conn = null;

		try
		{
			conn = dbMgr.GetConnection();

			int total = 0;

			// A scrollable result set is needed because the code jumps to the first and last rows
			// for the range and then rewinds with beforeFirst for counting.
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stmt.executeQuery(strSQL);

			if (rs == null)
			{
				this.errorMessage = resources.getString("gConnError"); // no connection
				return false;
			}

			if (!rs.first())
			{
				this.errorMessage = resources.getString("gNoResultsError");
				return false;
			}

			if (dStart == null)
				dStart = "";
			if (dEnd == null)
				dEnd = "";

			Calendar startDate;
			Calendar endDate;
			long startMiliSec;
			long endMiliSec;

			// With no range given, the range runs from the first row's day at 00:00:00.001 to the
			// last row's day at 23:59:59.999, which relies on the ascending order.
			if (dStart.isEmpty() && dEnd.isEmpty()) // all dates
			{
				rs.first();
				startDate = Calendar.getInstance();
				startDate.setTime(new Date(rs.getDate(sortField).getTime()));
				startDate.set(Calendar.HOUR_OF_DAY, 0); // set start hour
				startDate.set(Calendar.MINUTE, 0);
				startDate.set(Calendar.SECOND, 0);
				startDate.set(Calendar.MILLISECOND, 1);
				captions[0] = FormatDate(startDate.getTime());
				startMiliSec = startDate.getTimeInMillis();

				rs.last();

				endDate = Calendar.getInstance();
				endDate.setTime(new Date(rs.getDate(sortField).getTime()));
				endDate.set(Calendar.HOUR_OF_DAY, 23); // set end hour
				endDate.set(Calendar.MINUTE, 59);
				endDate.set(Calendar.SECOND, 59);
				endDate.set(Calendar.MILLISECOND, 999);
				captions[1] = FormatDate(endDate.getTime());
				endMiliSec = endDate.getTimeInMillis();
			}
			else
			{
				captions[0] = dStart;
				captions[1] = dEnd;
				startDate = Calendar.getInstance();
				// FormatStringAsDate reads only the leading "MM/dd/yyyy", and the day is then
				// moved back by one and set to 23:59:59.999. The start is therefore 1 ms before
				// midnight of dStart, and the span equals a whole number of days.
				startDate.setTime(FormatStringAsDate(dStart));
				startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 1);
				startDate.set(Calendar.HOUR_OF_DAY, 23); // set start hour
				startDate.set(Calendar.MINUTE, 59);
				startDate.set(Calendar.SECOND, 59);
				startDate.set(Calendar.MILLISECOND, 999);
				startMiliSec = startDate.getTimeInMillis();

				endDate = Calendar.getInstance();
				endDate.setTime(FormatStringAsDate(dEnd));
				endDate.set(Calendar.HOUR_OF_DAY, 23); // set end hour
				endDate.set(Calendar.MINUTE, 59);
				endDate.set(Calendar.SECOND, 59);
				endDate.set(Calendar.MILLISECOND, 999);
				endMiliSec = endDate.getTimeInMillis();
			}

			captions[2] = resources.getString("Hour");
			// Starting from hours, the bin size grows to days, weeks and then months of about 30.3
			// days (4.333334 weeks) until the bin count fits max. Example: a seven-day range is
			// 168 hour bins; with max 100 that is too many, so it becomes 7 day bins.
			double binSize = 1000 * 60 * 60; // one hour
			int num = (int) (Math.ceil((endMiliSec - startMiliSec) / binSize));

			if (num > max) // group the set (hour) by day
			{
				captions[2] = resources.getString("Day");
				binSize *= 24; // multiply one hour by 24 to get one day
				num = (int) (Math.ceil((endMiliSec - startMiliSec) / binSize));

				if (num > max) // group the set (day) by week
				{
					captions[2] = resources.getString("Week");
					binSize *= 7; // multiply one day by 7 to get one week
					num = (int) (Math.ceil((endMiliSec - startMiliSec) / binSize));

					if (num > max) // group the set (week) by month
					{
						captions[2] = resources.getString("Month");
						binSize *= 4.333334; // multiply one week by 4.3333 to get one month
						num = (int) (Math.ceil((endMiliSec - startMiliSec) / binSize));

						// If even monthly bins outnumber max, the range error message is set and
						// no bins are produced.
						if (num > max) // range too big even when grouped by month
						{
							this.errorMessage = resources.getString("gDateRangeError");
							return false;
						}
					}
				}
			}
			// Starting from the range start, each pass advances d by one unit and adds a bin whose
			// boundary is d minus 1 ms, so a row belongs to the first bin whose boundary is later
			// than the row's time.
			Calendar d = Calendar.getInstance();
			d.setTime(new Date(startMiliSec));

			ArrayList<Long> anDates = new ArrayList<Long>();
			int index = 0;

			// generate time range
			while (d.getTimeInMillis() < endMiliSec)
			{
				if (captions[2].equalsIgnoreCase(resources.getString("Hour")))
					d.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY) + 1);

				// Calendar is lenient, so setting a day or hour past the field's range rolls into
				// the next month or year; the month step adds 30 days through DAY_OF_YEAR.
				if (captions[2].equalsIgnoreCase(resources.getString("Day")))
					d.set(Calendar.DATE, d.get(Calendar.DATE) + 1);

				else if (captions[2].equalsIgnoreCase(resources.getString("Week")))
					d.set(Calendar.DATE, d.get(Calendar.DATE) + 7);

				else if (captions[2].equalsIgnoreCase(resources.getString("Month")))
					d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 30);

				// a week always spans weekdays, so every week gets its bin
				if (!bExcludeWeekends || captions[2].equalsIgnoreCase(resources.getString("Week"))
						|| (d.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY && d.get(Calendar.DAY_OF_WEEK) < Calendar.SATURDAY))
				{
					// With weekends excluded, day and hour bins that end on a Saturday or Sunday
					// are not created.
					dataArray.add(new Integer(0)); // add new bin
					anDates.add(new Long(d.getTimeInMillis() - 1));
					index++;
				}
			}

			index = 0;
			// Counting runs as a second pass over the same rows, kept in step with the bins; index
			// only moves forward, which is why the rows must be in ascending time order.
			rs.beforeFirst(); // Moves the cursor to the BEFORE the first row in rs
			while (rs.next())
			{
				Calendar temp = Calendar.getInstance();
				temp.setTime(rs.getDate(sortField));
				// Rows dated on a Saturday or Sunday are skipped when weekends are excluded, which
				// matches the bins left out above.
				if (bExcludeWeekends && (temp.get(Calendar.DAY_OF_WEEK) <= Calendar.SUNDAY || temp.get(Calendar.DAY_OF_WEEK) >= Calendar.SATURDAY))
					continue;// exclude weekend

				// Moves to the first bin whose boundary is later than the row's time.
				while (temp.getTimeInMillis() >= anDates.get(index).longValue())
					index++;

				dataArray.set(index, new Integer(dataArray.get(index).intValue() + 1));
				total++;
			}
			stmt.close();

			// A line chart needs at least two points, so fewer than two bins is treated as no
			// results.
			if (dataArray.size() >= 2)
				return true;
			else
			{
				errorMessage = resources.getString("gNoResultsError");
				return false;
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged, and the method falls through to return false; the
			// connection is still closed in finally.
			this.LogInCatalina(ex);
		}
		finally
		{
			DBUtils.closeConnection(conn);
		}

		return false;
	}

	/**
	 * Logs the exception and its stack trace at warn level with an empty message through the class
	 * logger.
	 */
	protected void LogInCatalina(Exception ex)
	{
		logger.warn("", ex);
	}
}
