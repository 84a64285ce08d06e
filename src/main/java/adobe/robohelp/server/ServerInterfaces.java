package adobe.robohelp.server;

public class ServerInterfaces {
	/**
	 * Read access to named property values.
	 */
	public interface IPropertiesBag {
		public abstract String getProperty(String strName);
	}
}
