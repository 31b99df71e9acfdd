/*
 * Runs targets of doif.xml and compares the entire Ant log. Any extra, missing or reordered
 * nested-task output fails the test.
 */
package brariza.framework.build.antsupport.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DoifTest {

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/doif.xml");
	}

	@Test
	public void runsNestedTasksOnlyWhenTheConditionHolds() {
		rule.executeTarget("conditions");
		// Messages join with no separator. This string lists, in order, the five cases whose
		// nested tasks ran.
		assertEquals("run:nonerun:isequalsrun:isnotequalsrun:matchesrun:isnull", rule.getLog());
	}

	@Test
	public void everyConditionSetMustHoldAndAnUndefinedPropertyIsNull() {
		rule.executeTarget("rules");
		assertEquals("run:all-holdrun:null-not-equal", rule.getLog());
		assertFalse(rule.getLog().contains("skip"));
	}
}
