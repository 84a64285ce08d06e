/*
 * Sends collaboration POSTs straight to the server's collaborationMgr, each as XML whose root
 * carries commandName as an attribute, and reads the XML reply. The session decides the user:
 * USER_ID names a user, while a missing or empty USER_ID counts as nobody logged in. Comments and
 * ratings are grouped by an appid, pubid and helpid key, so each test uses its own appid to keep
 * its data apart from the other tests.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The collaboration service: users, comments with their moderation, and topic ratings. */
class CollaborationTest {
	/**
	 * The topic key: these child elements of the request root identify the help topic that
	 * comments and ratings belong to.
	 */
	private static final String KEY = "<appid>A</appid><pubid>P</pubid><helpid>H</helpid>";
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start("collaboration", Map.of());
	}

	private static MockHttpSession session(String strUser) {
		MockHttpSession session = new MockHttpSession();
		if (strUser != null)
			session.setAttribute("USER_ID", strUser);
		return session;
	}

	private static String post(MockHttpSession session, String strCommand, String strBody) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(server.sc, "POST", "/robohelp/collaboration");
		request.setSession(session);
		// Wrapping the body in this root lets the command read commandName as a root attribute and
		// read the body's elements as root children.
		request.setContent(("<request commandName=\"" + strCommand + "\">" + strBody + "</request>").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.collaborationMgr.doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * Builds the element comments<i>, numbered from 0. nId is also the last digit of the minute in
	 * timeOfComment, so it must stay a single digit.
	 */
	private static String comment(int i, String strText, String strAuthor, int nId, int nDeleted, int nStatus) {
		return "<comments" + i + " comments=\"" + strText + "\" authorName=\"" + strAuthor + "\" location=\"t1.htm\" topicTitle=\"Topic 1\""
				+ " timeOfComment=\"2024-01-01 10:0" + nId + "\" commentId=\"" + nId + "\" deleted=\"" + nDeleted + "\" status=\"" + nStatus + "\"/>";
	}

	@Test
	void loginUserInfoAndLogout() throws Exception {
		MockHttpSession session = session(null);
		// A wrong password gives 10001 (nLoginFailed).
		assertTrue(post(session, "login", "<userid>admin</userid><pwd>wrong</pwd>").contains("errorCode=\"10001\""));
		String strId = session.getId();
		String strLogin = post(session, "login", "<userid>admin</userid><pwd>admin</pwd>");
		assertTrue(strLogin.contains("errorCode=\"0\"><userinformation userid=\"admin\" admin=\"1\""), strLogin);
		// A successful login must move the session to a new id.
		assertNotEquals(strId, session.getId(), "the login gets a new session id");
		assertTrue(post(session, "get-userinfo", "").contains("userid=\"admin\""));
		post(session, "logout", "");
		// After logout the session has no user, so get-userinfo fails with 10002
		// (nSessionInvalid). An unknown command gives 2 (nUnknownCommand).
		assertTrue(post(session, "get-userinfo", "").contains("errorCode=\"10002\""));
		assertTrue(post(session, "no-such-command", "").contains("errorCode=\"2\""));
	}

	@Test
	void commentsAreSentReadSyncedAndDeleted() throws Exception {
		MockHttpSession ann = session("ann"), bob = session("bob");
		// With moderation off, the two comments are expected to be stored at once, with status 2,
		// under the sender's user id.
		String strSent = post(ann, "send-comments", KEY + "<numOfComments>2</numOfComments><commentsmoderation>no</commentsmoderation>"
				+ comment(0, "Nice topic", "", 1, 0, 0) + comment(1, "Typo here", "", 2, 0, 0));
		assertTrue(strSent.contains("<sendComment status=\"2\" userid=\"ann\">"), strSent);
		post(session(""), "send-comments", KEY + "<numOfComments>1</numOfComments><commentsmoderation>no</commentsmoderation>"
				+ comment(0, "Anonymous note", "", 3, 0, 0));
		String strRead = post(bob, "recv-comments", KEY);
		assertTrue(strRead.contains("comments=\"Nice topic\"") && strRead.contains("comments=\"Anonymous note\""), strRead);
		// Ann sends "Typo here" again with deleted=1; the synced list that comes back must drop it
		// and keep "Nice topic".
		String strSynced = post(ann, "sync-comments", KEY + "<numOfComments>1</numOfComments><commentsmoderation>no</commentsmoderation>"
				+ comment(0, "Typo here", "ann", 2, 1, 0));
		assertTrue(strSynced.contains("Nice topic") && !strSynced.contains("Typo here"), strSynced);
	}

	@Test
	void moderationAcceptsRejectsAndDeletes() throws Exception {
		// Turns moderation and anonymous posting on through the properties file; the other
		// collaboration tests use their own appid values.
		server.svrData.setPropertyInPropertiesFile(new HashMap<String, String>(Map.of("ModerationOn", "1", "PostAnonymous", "1")));
		String strKey = "<appid>M</appid><pubid>P</pubid><helpid>H</helpid>";
		String strSent = post(session("cat"), "send-comments", strKey + "<numOfComments>3</numOfComments><commentsmoderation>yes</commentsmoderation>"
				+ comment(0, "First", "", 1, 0, 0) + comment(1, "Second", "", 2, 0, 0) + comment(2, "Third", "", 3, 0, 0));
		// With moderation on, the three comments come back with status 8. Under appid N, where the
		// request says moderation is off, the answer is status 2.
		assertTrue(strSent.contains("status=\"8\""), strSent);
		assertTrue(post(session("cat"), "send-comments", "<appid>N</appid><numOfComments>1</numOfComments><commentsmoderation>no</commentsmoderation>"
				+ comment(0, "Unmoderated", "", 9, 0, 0)).contains("status=\"2\""));
		// Cat's own author name is removed from the text first, so that finding "First" would mean
		// another user can see a comment that is still pending.
		assertTrue(post(session("dan"), "recv-comments", strKey).replace("commentlist authorName=\"cat\"", "").indexOf("First") < 0);
		// Taken one second back, so the comments moderated below count as modified after this
		// time.
		long nBefore = System.currentTimeMillis() - 1000;
		// The moderator sets status 2 on First and 4 on Second, and marks Third deleted. The later
		// read by dan shows that only status 2 makes a comment visible.
		String strModerated = post(session(null), "moderation-send-comments", strKey + "<numOfComments>3</numOfComments>"
				+ comment(0, "First", "cat", 1, 0, 2) + comment(1, "Second", "cat", 2, 0, 4) + comment(2, "Third", "cat", 3, 1, 0));
		assertTrue(strModerated.contains("<comment commentId=\"1\">"), strModerated);
		// The pending list since nBefore includes the deleted comment 3, with deleted="1".
		String strPending = post(session(null), "moderation-recv-comments", strKey + "<lastModifiedDate>" + nBefore + "</lastModifiedDate>");
		assertTrue(strPending.contains("commentId=\"3\"") && strPending.contains("deleted=\"1\""), strPending);
		String strOthers = post(session("dan"), "recv-comments", strKey);
		assertTrue(strOthers.contains("First") && !strOthers.contains("Second") && !strOthers.contains("Third"), strOthers);
		assertTrue(post(session(null), "get-post-anonymous-info", "").contains("<PostAnonymousInfo>yes</PostAnonymousInfo>"));
	}

	@Test
	void topicRatingsOfTwoUsersAndTheirAverage() throws Exception {
		String strKey = "<appid>R</appid><pubid>P</pubid><helpid>H</helpid>";
		long nBefore = System.currentTimeMillis() - 1000;
		post(session("eve"), "set-topic-rating", strKey + "<count>1</count><rating1 location=\"t1.htm\" rating=\"4\"/>");
		String strSet = post(session("fay"), "set-topic-rating", strKey + "<count>1</count><rating1 location=\"t1.htm\" rating=\"2\"/>");
		assertTrue(strSet.contains("<rating location=\"t1.htm\" rating=\"2\">"), strSet);
		assertTrue(post(session("eve"), "get-topic-rating", strKey + "<location>t1.htm</location>").contains("rating=\"4\""));
		assertTrue(post(session("eve"), "get-topic-rating-since-last-modified", strKey + "<lastModifiedDate>" + nBefore
				+ "</lastModifiedDate>").contains("<rating location=\"t1.htm\" rating=\"4\">"));
		String strAvg = post(session(null), "get-avg-topic-rating", strKey);
		// The two users' ratings, 4 and 2, average to (4 + 2) / 2 = 3.0, with a count of 2.
		assertTrue(strAvg.contains("rating=\"3.0\" count=\"2\""), strAvg);
		// A rating entry without a location is refused with code 20002.
		assertTrue(post(session("eve"), "set-topic-rating", strKey + "<count>1</count><rating1 rating=\"5\"/>").contains("errorCode=\"20002\""));
	}
}
