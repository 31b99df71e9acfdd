/*
 * Runs loader.xml targets that insert a loader-repository element into JBoss descriptors, in loose
 * files, a web directory and inside jar and war archives. Results are read back as UTF-8 text. The
 * tests compare the tail of each file, so the XML declaration and DOCTYPE before the root do not
 * disturb the match.
 */
package brariza.framework.build.antsupport.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class JBossLoaderRepositorySupportingTest {

	/**
	 * The loader-repository must be the first child of jboss, ahead of enterprise-beans, with no
	 * whitespace between elements.
	 */
	private static final String EJB = "<jboss><loader-repository>app:loader=app.ear</loader-repository><enterprise-beans/></jboss>";
	/**
	 * In jboss-web.xml the element sits inside class-loading, which itself comes before
	 * context-root.
	 */
	private static final String WEB = "<jboss-web><class-loading><loader-repository>app:loader=app.ear</loader-repository></class-loading>"
			+ "<context-root>/app</context-root></jboss-web>";

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	private File work;

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/loader.xml");
		work = new File(rule.getProject().getProperty("work"));
	}

	@Test
	public void putsTheLoaderRepositoryFirstInJbossAndDeployerXml() throws Exception {
		rule.executeTarget("files");
		String jboss = read("dd/jboss.xml");
		// The DOCTYPE read from the input must still be written out.
		assertTrue(jboss, jboss.contains("<!DOCTYPE jboss PUBLIC \"-//JBoss//DTD JBOSS 4.2//EN\""));
		assertTrue(jboss, jboss.endsWith(EJB));
		assertTrue(read("dd/jms-deployer.xml").endsWith("<deployment><loader-repository>app:loader=app.ear</loader-repository><bean/></deployment>"));
	}

	@Test
	public void nestsItInClassLoadingInJbossWebXml() throws Exception {
		rule.executeTarget("files");
		assertTrue(read("dd/jboss-web.xml").endsWith(WEB));
	}

	@Test
	public void renamesAnExistingLoaderRepositoryAndNeverAddsASecond() throws Exception {
		rule.executeTarget("files");
		// "again" runs on the files just updated. The expected result has the repository renamed,
		// not a second element added.
		rule.executeTarget("again");
		assertTrue(read("dd/jboss.xml").endsWith(EJB.replace("app.ear", "other.ear")));
		assertTrue(read("dd/jboss-web.xml").endsWith(WEB.replace("app.ear", "other.ear")));
	}

	@Test
	public void updatesAWebApplicationDirectoryTheFilesetSelects() throws Exception {
		rule.executeTarget("webdir");
		assertTrue(read("web/WEB-INF/jboss-web.xml").endsWith(WEB));
	}

	@Test
	public void updatesTheDescriptorsInsideJarAndWar() throws Exception {
		rule.executeTarget("archives");
		assertTrue(entry("archives/app-ejb.jar", "META-INF/jboss.xml").endsWith(EJB));
		// An entry that needs no change must still be in the rewritten archive with its content
		// intact.
		assertEquals("kept", entry("archives/app-ejb.jar", "Kept.class"));
		assertTrue(entry("archives/app.war", "WEB-INF/jboss-web.xml").endsWith(WEB));
		assertEquals("kept", entry("archives/app.war", "index.jsp"));
		// Any name ending in ".dir" left in the base directory would be a working directory that
		// was not removed.
		String[] tempDirs = rule.getProject().getBaseDir().list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".dir");
			}
		});
		assertEquals(0, tempDirs.length);
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(work, path).toPath()), "UTF-8");
	}

	private String entry(String archive, String name) throws Exception {
		ZipFile zip = new ZipFile(new File(work, archive));
		try {
			InputStream in = zip.getInputStream(zip.getEntry(name));
			// The "\A" delimiter matches only at input start, so next() returns the whole entry as
			// one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			zip.close();
		}
	}
}
