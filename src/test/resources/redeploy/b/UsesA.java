/*
 * Refers to a.AService through a cast, linking package b to a.
 */
package b;

public class UsesA {
	public Object service(Object o) {
		return (a.AService) o;
	}
}
