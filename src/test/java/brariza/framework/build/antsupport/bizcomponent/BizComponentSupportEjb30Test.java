/*
 * Runs the generate target of bizcomponent.xml and inspects what it writes under the directory
 * named by the build's component property: three EJB Java sources, four descriptors and a nested
 * Ant build file. A second test feeds an unclosed "${" through a property and expects it to
 * survive literally. A third expects a clear BuildException when the template folder is missing.
 */
package brariza.framework.build.antsupport.bizcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class BizComponentSupportEjb30Test {

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	private File component;

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/bizcomponent.xml");
		// Taking the directory from the build's own property keeps the test reading exactly where
		// the build wrote.
		component = new File(rule.getProject().getProperty("component"));
	}

	@Test
	public void generatesTheEjbOfAComponentFromTheShippedTemplates() throws Exception {
		rule.executeTarget("generate");

		String remote = read("ejb/OrderComponent.java");
		assertTrue(remote, remote.contains("package kis.appl.spl.order.ejb;"));
		assertTrue(remote, remote.contains("public interface OrderComponent {"));
		assertTrue(remote, remote.contains("public Object placeOrder(Object input) throws Exception;"));
		assertTrue(remote, remote.contains("public Object findOrder(Object input) throws Exception;"));
		assertTrue(read("ejb/OrderComponentLocal.java").contains("public interface OrderComponentLocal extends OrderComponent {"));
		String bean = read("ejb/OrderComponentBean.java");
		assertTrue(bean, bean.contains("public class OrderComponentBean extends kis.framework.base.ApplComponent"));
		// Matched character for character, tabs and blank lines included. Any whitespace change in
		// the template breaks this. The expected order is: AuthFilter on the input, then the
		// OrderUnit call, then LogFilter on the output.
		assertTrue(bean, bean.contains("@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)\n"
				+ "\tpublic Object placeOrder(Object input) throws Exception {\n"
				+ "\t\tinput = new kis.filter.AuthFilter().doFilter(input);\n\n"
				+ "\t\tObject output = new kis.appl.spl.order.biz.OrderUnit().placeOrder(input);\n"
				+ "\t\toutput = new kis.filter.LogFilter().doFilter(output);\n"));
		// findOrder has no input filter line, so the output line follows the signature directly.
		assertTrue(bean, bean.contains("@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)\n"
				+ "\tpublic Object findOrder(Object input) throws Exception {\n"
				+ "\t\tObject output = new kis.appl.spl.order.biz.OrderUnit().findOrder(input);\n"));
		// cancelOrder's attribute name is expected to come out empty, leaving
		// "TransactionAttributeType." followed directly by the closing parenthesis.
		assertTrue(bean, bean.contains("TransactionAttributeType.)\n\tpublic Object cancelOrder(Object input)"));
		// A leftover "${" in any of the three sources would mean a placeholder was never
		// substituted.
		for (String java : new String[] { remote, bean, read("ejb/OrderComponentLocal.java") })
			assertFalse(java, java.contains("${"));

		String ejbJar = read("ejb/META-INF/ejb-jar.xml");
		// The mapped-name element must follow ejb-name on the next line, indented by three tabs.
		assertTrue(ejbJar, ejbJar.contains("<ejb-name>OrderComponent</ejb-name>\n\t\t\t<mapped-name>ejb/Order</mapped-name>"));
		assertTrue(ejbJar, ejbJar.contains("<ejb-class>kis.appl.spl.order.ejb.OrderComponentBean</ejb-class>"));
		String bnd = read("ejb/META-INF/ibm-ejb-jar-bnd.xml");
		assertTrue(bnd, bnd.contains("class=\"kis.appl.spl.order.ejb.OrderComponentLocal\" binding-name=\"ejb/OrderLocal\""));
		assertTrue(read("ejb/META-INF/ibm-ejb-jar-ext.xml").contains("transaction-time-out=\"60\""));
		assertTrue(read("ejb/META-INF/jboss.xml").contains("<jndi-name>ejb/Order</jndi-name>"));

		// The generated build-biz.xml is loaded as its own Ant project. This proves it parses, and
		// lets its name and default target be checked.
		Project buildBiz = new Project();
		buildBiz.init();
		ProjectHelper.configureProject(buildBiz, new File(component, "build-biz.xml"));
		assertEquals("OrderComponent", buildBiz.getName());
		assertEquals("jar", buildBiz.getDefaultTarget());
		assertTrue(read("build-biz.xml").contains("<jar destfile=\"${build.dir}/OrderComponent.jar\">"));
	}

	/**
	 * The timeout turns an endless search for a closing brace into a failure instead of a hung
	 * test run.
	 */
	@Test(timeout = 10000)
	public void keepsAnOpeningMarkerThatIsNeverClosed() throws Exception {
		// Set before the target runs, so the generated description receives this text.
		rule.getProject().setProperty("description", "Totals shown as ${ amounts");
		rule.executeTarget("generate");
		assertTrue(read("ejb/META-INF/ejb-jar.xml").contains("<description>Totals shown as ${ amounts</description>"));
	}

	@Test
	public void failsWithoutTheTemplateFolder() {
		try {
			rule.executeTarget("noTemplates");
			fail();
		} catch (BuildException e) {
			// Only the start of the message is compared; the rest may name the directory.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Directory for Template does not exists"));
		}
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(component, path).toPath()), "UTF-8");
	}
}
