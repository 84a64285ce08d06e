/*
 * Holds three public strings: area, topic URL and project.
 */
package adobe.robohelp.server.FlexReports;

class Row {
	public String area;
	public String topicUrl;
	public String project;
}
