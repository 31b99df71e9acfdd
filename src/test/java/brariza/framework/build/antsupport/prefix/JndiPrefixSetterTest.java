/*
 * Runs jndiprefix.xml targets that add or remove a prefix and suffix on JNDI names. They act on
 * properties files, on vendor descriptors for several servers, and on descriptors packed inside
 * jars. Each result is read back as UTF-8 text. Beyond the values, the tests check that unchanged
 * files are left alone, that a second run adds nothing, and that temporary directories are
 * removed.
 */
package brariza.framework.build.antsupport.prefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class JndiPrefixSetterTest {

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	private File work;

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/jndiprefix.xml");
		work = new File(rule.getProject().getProperty("work"));
	}

	@Test
	public void addsPrefixAndSuffixToTheListedKeys() throws Exception {
		rule.executeTarget("properties");
		// Only the listed keys change. The commented line and the unlisted key "other" stay as
		// they were.
		assertEquals("# jndi.order=ejb/Commented\njndi.order=dev/ejb/Order_T\njndi.stock=dev/ejb/Stock_T\nother=ejb/Other\n",
				read("jndi.properties"));
		assertTrue(rule.getLog().contains("unchanged.properties ... No changes"));
		// The file was not rewritten, so its timestamp is still the one the build set, within one
		// day.
		assertEquals(1577872800000L, new File(work, "unchanged.properties").lastModified(), 60000L * 60 * 24);
	}

	@Test
	public void removesPrefixAndSuffix() throws Exception {
		rule.executeTarget("remove");
		// Removing strips both the prefix and the suffix, giving back the bare names.
		assertEquals("# jndi.order=ejb/Commented\njndi.order=ejb/Order\njndi.stock=ejb/Stock\nother=ejb/Other\n",
				read("jndi.properties"));
	}

	@Test
	public void rewritesDescriptorsInPlaceAndKeepsTheirDoctypes() throws Exception {
		// The setUp target runs alone first, so the plain ejb-jar.xml can be captured before
		// descriptors touches anything.
		rule.executeTarget("setUp");
		String otherBefore = read("dd/other/ejb-jar.xml");
		rule.executeTarget("descriptors");

		String wl81 = read("dd/wl81/weblogic-ejb-jar.xml");
		assertTrue(wl81.contains("<!DOCTYPE weblogic-ejb-jar PUBLIC \"-//BEA Systems, Inc.//DTD WebLogic 8.1.0 EJB//EN\""));
		assertTrue(wl81.contains("<jndi-name>dev/ejb/Order</jndi-name>"));
		assertTrue(wl81.contains("<local-jndi-name>dev/ejb/OrderLocal</local-jndi-name>"));
		assertTrue(read("dd/wl90/weblogic-ejb-jar.xml").contains("<destination-jndi-name>dev/jms/Queue</destination-jndi-name>"));
		String jeus = read("dd/jeus/jeus-ejb-dd.xml");
		assertTrue(jeus.contains("<export-name>dev/ejb/Order</export-name>"));
		assertTrue(jeus.contains("<export-name>dev/ejb/Listener</export-name><destination>dev/jms/Queue</destination>"));
		String jboss = read("dd/jboss/jboss.xml");
		assertTrue(jboss.contains("<!DOCTYPE jboss PUBLIC \"-//JBoss//DTD JBOSS 4.2//EN\""));
		assertTrue(jboss.contains("<jndi-name>dev/ejb/Order</jndi-name>"));
		assertTrue(jboss.contains("<destination-jndi-name>dev/jms/Queue</destination-jndi-name>"));
		String ibm = read("dd/ibm/ibm-ejb-jar-bnd.xmi");
		assertTrue(ibm.contains("jndiName=\"dev/ejb/Order\""));
		assertTrue(ibm.contains("destinationJndiName=\"dev/jms/Queue\""));
		assertTrue(read("dd/sun/sun-ejb-jar.xml").contains("<jndi-name>dev/ejb/Order</jndi-name>"));
		// A descriptor with nothing to rename must come out byte for byte as it went in.
		assertEquals(otherBefore, read("dd/other/ejb-jar.xml"));

		// A second run finds the prefix already present. It reports no changes instead of
		// prefixing twice.
		rule.executeTarget("descriptors");
		assertTrue(rule.getLog().contains("weblogic-ejb-jar.xml' ... No changes."));
		assertTrue(read("dd/wl81/weblogic-ejb-jar.xml").contains("<jndi-name>dev/ejb/Order</jndi-name>"));
	}

	@Test
	public void rewritesDescriptorsInsideJars() throws Exception {
		// Names in the system temp directory starting with "TBR_" are recorded, so any left behind
		// by the task show up afterwards.
		Set tempDirsBefore = tempDirs();
		rule.executeTarget("jars");

		JarFile jar = new JarFile(new File(work, "ejb.jar"));
		try {
			assertTrue(entry(jar, "META-INF/jeus-ejb-dd.xml").contains("<export-name>dev/ejb/Order</export-name>"));
			assertTrue(entry(jar, "META-INF/sun-ejb-jar.xml").contains("<jndi-name>dev/ejb/Order</jndi-name>"));
			// The ejb-jar.xml inside the jar must equal the loose copy, which the task left
			// unchanged.
			assertEquals(read("dd/other/ejb-jar.xml"), entry(jar, "META-INF/ejb-jar.xml"));
		} finally {
			jar.close();
		}
		assertTrue(rule.getLog().contains("No changes with '" + new File(work, "plain.jar").getAbsolutePath() + "'"));
		assertEquals(tempDirsBefore, tempDirs());
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(work, path).toPath()), "UTF-8");
	}

	private static String entry(JarFile jar, String name) throws Exception {
		return new Scanner(jar.getInputStream(jar.getEntry(name)), "UTF-8").useDelimiter("\\A").next();
	}

	private static Set tempDirs() {
		// The names are listed fresh on each call, so two calls can be compared as before and
		// after sets.
		String[] names = new File(System.getProperty("java.io.tmpdir")).list();
		Set set = new HashSet();
		for (int i = 0; i < names.length; i++)
			if (names[i].startsWith("TBR_")) set.add(names[i]);
		return set;
	}
}
