package brariza.framework.build.antsupport.control;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Sequential;

/**
 * 주어진 조건을 만족하면 하위 태스크를 실행하고, 그렇지 않으면 어떤 작업도 하지 않는 태스크<br>
 * <pre>
 * 사용법은 값이 같은지 보는 isequals와 값이 다른지 보는 isNotEquals가 있다.
 * 조건을 여러 개 주면 모두 만족해야 실행된다.
 * </pre>
 */
public class Doif extends Sequential {

	private String property;
	private String isEqualsValue = null;
	private String isNotEqualsValue = null;
	
	private String isMatchesValue=null;
	
	private boolean isNull, nullCheck = false;
	private String value = null;
	
	public void setProperty(String property) { this.property = property; }
	public void setValue(String value) { this.value = value; }
	
	public void setIsequals(String isEqualsValue) {
		this.isEqualsValue = isEqualsValue;
	}
	
	public void setIsNotEquals(String isNotEqualsValue) {
		this.isNotEqualsValue = isNotEqualsValue;
	}
	
	public void setIsNull(boolean isNull) {
		this.nullCheck = true;
		this.isNull = isNull;
	}
	
	public void setMatches(String isMatchesValue) {
		this.isMatchesValue = isMatchesValue;
	}

	public void execute() throws BuildException {
		// A named property replaces any value attribute. If that property is undefined, the value
		// becomes null.
		if (property != null)
			value = getProject().getProperty(property);

		if (condition())
			super.execute();
	}

	/**
	 * Every test that was set must pass, and the first failing one returns false. Unset tests are
	 * skipped, so with none set the body always runs.
	 */
	private boolean condition() {
		
		if (isEqualsValue != null && !isEqualsValue.equals(value))
			return false;
		if (isNotEqualsValue != null) {
			if (isNotEqualsValue.equals(value))
				return false;
		}
		// A null value never passes a pattern test.
		if (isMatchesValue != null && (value == null || !value.matches(isMatchesValue)) )
			return false;
		
		// The null test applies only after setIsNull was called. It is checked last, so it decides
		// the result.
		if (nullCheck) {
			if (isNull)
				return value == null;
			else
				return value != null;
		}
		return true;
	}
}
