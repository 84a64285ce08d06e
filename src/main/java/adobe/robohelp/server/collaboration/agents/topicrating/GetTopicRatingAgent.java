/*
 * Looks up the calling user's rating of one topic, identified by its location. It replies with a
 * rating element carrying that location and the numeric rating. The session is checked first, then
 * the publication key is built from the three ids before the lookup.
 */
package adobe.robohelp.server.collaboration.agents.topicrating;

import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class GetTopicRatingAgent extends Command 
{
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		// The session check runs before any parameter is read or any database access happens.
		IsUserSessionValid(request, true);
		String strTopicURL = request.getValue("location");
		String strAppID = request.getValue("appid");
		String strPubID = request.getValue("pubid");
       	String strHelpID = request.getValue("helpid");
		String strHelpUniqueID = TopicRatingDatabaseManager.getHelpID(strAppID, strPubID, strHelpID); 
        int rating  = TopicRatingDatabaseManager.getUserRating(request,strHelpUniqueID,strTopicURL);
        StringWriter buffer = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
        writer.writeStartElement("rating");
        // The location is written back exactly as received, so the reply names the topic it
        // answers.
        ServerUtils.writeStringAttribute(writer, "location", strTopicURL);
        ServerUtils.writeIntAttribute(writer, "rating" , rating);
        writer.writeEndElement();
        writer.flush();
        writer.close();
        String strData = buffer.toString();
        request.sendResponse(strData);
	}
}
