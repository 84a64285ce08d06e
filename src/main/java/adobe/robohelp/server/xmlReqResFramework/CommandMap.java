package adobe.robohelp.server.xmlReqResFramework;

import java.util.HashMap;

/** The commands by name; each request gets its own instance of the command, since commands keep request state. */
public abstract class CommandMap extends HashMap<String, Command> {
	private static final long serialVersionUID = 1L;

	public abstract void initializeCommandMap();

	public void addCommand(String strName, Command cmd) {
		// A name added twice keeps the later command.
		put(strName, cmd);
	}

	/** A new instance of the named command, or null when there is none. */
	public Command getCommand(String strName) throws ReflectiveOperationException {
		Command cmd = get(strName);
		// The registered command serves only for its class: each call builds a new instance, which
		// needs a no-argument constructor.
		return (cmd == null) ? null : cmd.getClass().getDeclaredConstructor().newInstance();
	}
}
