/*
 * Runs ConfigMgrCallBack in a separate JVM, with the same java binary and classpath as the tests,
 * and checks its exit code: 0 when the driver, jar, URL, user and password lead to a connection,
 * and 1 otherwise. The combined console output is kept in a static field so that a test can check
 * the message too.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.jupiter.api.Test;

/** The database check, run as its users run it: a java process whose exit code tells. */
class ConfigMgrCallBackTest {
	private static String output;

	private static int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ConfigMgrCallBack.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so one stream holds every message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to the end before waitFor; otherwise the child could block on a full
		// pipe and waitFor would never return.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private static String derbyJar() throws Exception {
		// The file of the jar or folder that holds Derby's EmbeddedDriver, passed on as -jfile.
		return new File(EmbeddedDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void workingDerbyUrlGivesZero() throws Exception {
		assertEquals(0, run("-dname", "org.apache.derby.jdbc.EmbeddedDriver", "-jfile", derbyJar(),
				"-dburl", "jdbc:derby:memory:check;create=true", "-user", "u", "-pwd", "p"));
	}

	@Test
	void missingOptionGivesOne() throws Exception {
		// The same call as the working case but without -pwd, which makes it exit with 1 and print
		// the argument message.
		assertEquals(1, run("-dname", "org.apache.derby.jdbc.EmbeddedDriver", "-jfile", derbyJar(),
				"-dburl", "jdbc:derby:memory:check;create=true", "-user", "u"));
		assertTrue(output.contains("Incorrect command line arguments"), output);
	}

	@Test
	void urlNoDriverAcceptsGivesOne() throws Exception {
		assertEquals(1, run("-dname", "org.apache.derby.jdbc.EmbeddedDriver", "-jfile", derbyJar(),
				"-dburl", "jdbc:nosuchdb://localhost/x", "-user", "u", "-pwd", "p"));
	}
}
