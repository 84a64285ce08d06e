/*
 * A run of topic text with its boost weight, which defaults to 1.0.
 */
package adobe.robohelp.server;

class TopicText
{
	public float fBoost = 1.0f;
	public String strText = "";
}
