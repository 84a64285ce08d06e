/*
 * Stores a batch of topic ratings from a user with a valid session. Each stored location and
 * rating is echoed back inside a ratings element. Entries are addressed as rating1 through
 * ratingN, where N is the count parameter.
 */
package adobe.robohelp.server.collaboration.agents.topicrating;

import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;
import adobe.robohelp.server.xmlReqResFramework.RHSException;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class SetTopicRatingAgent extends Command {
	public SetTopicRatingAgent() {
	}
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		IsUserSessionValid(request, true);
		String strAppID = request.getValue("appid");
		String strPubID = request.getValue("pubid");
       	String strHelpID = request.getValue("helpid");
		String strHelpUniqueID = TopicRatingDatabaseManager.getHelpID(strAppID, strPubID, strHelpID); 
        String strCount = request.getValue("count");
        // count is required: a missing or non-numeric value throws. Zero or a negative count skips
        // the loop and sends an empty string, not an empty ratings element.
        int iCount = (new Integer(strCount)).intValue();
        
        String strData = "";
        if(iCount > 0){
        	StringWriter buffer = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
            writer.writeStartElement("ratings");
        	// Indexing starts at 1, unlike the comment commands, which start at 0. For example,
        	// count=2 reads rating1 and rating2.
        	for(int index = 1; index <= iCount; index ++)
        	{
        		String ratingIndex = String.format("rating%s", index);
        		String strTopicURL = request.getValue(ratingIndex,"location");
    			String strTopicRating = request.getValue(ratingIndex,"rating");
    			// A location or rating that fails ServerUtils.isStringValid aborts with error
    			// 20002. Ratings from earlier entries have already been passed to setUserRating by
    			// then.
    			if(!ServerUtils.isStringValid(strTopicURL) || !ServerUtils.isStringValid(strTopicRating))
    				throw new RHSException(20002);
    			// A rating that is present but not an integer throws NumberFormatException here,
    			// before this entry is stored.
    			int rating = Integer.parseInt(strTopicRating);
    			TopicRatingDatabaseManager.setUserRating(request,strHelpUniqueID,strTopicURL,rating);
        		writer.writeStartElement("rating");
                ServerUtils.writeStringAttribute(writer, "location", strTopicURL);
                // The rating is echoed as the original string, and only after it has parsed as an
                // integer and been stored.
                ServerUtils.writeStringAttribute(writer, "rating" ,strTopicRating);
                writer.writeEndElement();
        	}
        	writer.writeEndElement();
        	writer.flush();
            writer.close();
            strData = buffer.toString();
        }
        request.sendResponse(strData);
	}
}
