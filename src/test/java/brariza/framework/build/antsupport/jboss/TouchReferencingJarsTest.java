/*
 * Runs redeploy.xml targets and judges each jar in the deploy directory by its modification time.
 * A jar more than a day newer than the time the build sets counts as touched. One within a day of
 * it counts as untouched. Other checks cover a failure on a path that is not a file, and a nested
 * jboss-jmx invoke logged once per referring jar.
 */
package brariza.framework.build.antsupport.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TouchReferencingJarsTest {

	private static final long OLD = 1577872800000L; // as the build file touches the jars

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	private File deploy;

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/redeploy.xml");
		deploy = new File(rule.getProject().getProperty("deploy"));
	}

	@Test
	public void touchesTheJarsThatReferToTheEjbAndTheirReferrers() {
		rule.executeTarget("touch");
		// The test sources form a chain: a.UsesOrder casts to ejb.OrderRemote, b.UsesA casts to
		// a.AService, and c.Alone refers to nothing.
		assertTouched("a.jar", "b.jar");
		assertUntouched("order-ejb.jar", "c.jar");
	}

	@Test
	public void readsEjbJarXmlWithTheParserAndTouchesItselfWithDoself() {
		rule.executeTarget("xmlParser");
		assertTouched("order-ejb.jar", "a.jar");
		assertUntouched("b.jar", "c.jar");
	}

	@Test
	public void failsOnACheckedPathThatIsNotARegularFile() {
		try {
			rule.executeTarget("notAFile");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not a normal file"));
		}
	}

	@Test
	public void runsTheNestedRedeployOnceForEachReferringJar() throws Exception {
		rule.executeTarget("subTasks");
		String log = rule.getLog();
		String invoke = "would invoke jboss.system:service=MainDeployer redeploy(";
		assertTrue(log, log.contains(invoke + url("a.jar") + ")"));
		assertTrue(log, log.contains(invoke + url("b.jar") + ")"));
		// c.jar refers to neither the EJB nor a referrer, so it must not even appear in a logged
		// URL.
		assertFalse(log, log.contains(url("c.jar")));
		assertFalse(log, log.contains("(none)"));
		// With nested tasks, the jars are redeployed through them rather than touched.
		assertUntouched("a.jar", "b.jar");
	}

	private String url(String jar) throws Exception {
		// Built the same way as a file URL in the log, so the contains checks match exactly.
		return new File(deploy, jar).toURI().toURL().toExternalForm();
	}

	private void assertTouched(String... jars) {
		for (String jar : jars)
			assertTrue(jar, new File(deploy, jar).lastModified() > OLD + 60000L * 60 * 24);
	}

	private void assertUntouched(String... jars) {
		// A one-day tolerance absorbs file systems that store coarse modification times.
		for (String jar : jars)
			assertEquals(jar, OLD, new File(deploy, jar).lastModified(), 60000L * 60 * 24);
	}
}
