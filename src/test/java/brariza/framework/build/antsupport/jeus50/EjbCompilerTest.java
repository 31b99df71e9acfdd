/*
 * Runs jeus.xml targets and reads back, from the Ant log, what the forked compiler printed: its
 * jeus.home, its server class path and its argument list. It also checks the failure messages for
 * a failing compilation and a missing home directory.
 */
package brariza.framework.build.antsupport.jeus50;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Runs the task against the stand-in compiler of stubs/jeus, laid out in target/jeus-home. */
public class EjbCompilerTest {

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	private String work;

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/jeus.xml");
		work = rule.getProject().getProperty("work");
	}

	@Test
	public void forksTheJeusCompilerWithTheOptionsAndTheServerClassPath() {
		rule.executeTarget("compile");
		String log = rule.getLog();
		assertTrue(log, log.contains("jeus.home=" + new File("target/jeus-home").getAbsolutePath()));
		// The two library jars must be joined with the platform path separator, in this order.
		assertTrue(log, log.contains("jeus.server.classpath=" + work + "/lib/one.jar" + File.pathSeparator + work + "/lib/two.jar"));
		// The options come first and the target jar last, after the two descriptor paths.
		assertTrue(log, log.contains("arguments: -keep -ear -ejb-jar " + work + "/ejb-jar.xml -jeus-ejb-dd " + work
				+ "/jeus-ejb-dd.xml " + work + "/app-ejb.jar"));
	}

	@Test
	public void failsWhenTheCompilerFailsOrThereIsNoJeusHome() {
		// "Occured" is matched as the build message spells it.
		assertFails("compilerFails", "Error Occured");
		assertFails("noJeusHome", "is not valid directory");
	}

	private void assertFails(String target, String message) {
		try {
			rule.executeTarget(target);
			fail(target);
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
