package adobe.robohelp.server.xmlReqResFramework;

/** A collaboration command reached by GET. */
public abstract class GetCommand {
	/**
	 * RHGetRequestResponseCommand never dispatches one.
	 */
	public abstract void Execute(RHGetRequestResponseCommand request) throws Exception;
}
