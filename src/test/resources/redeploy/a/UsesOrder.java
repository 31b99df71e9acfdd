/*
 * Refers to ejb.OrderRemote only through the cast in order.
 */
package a;

public class UsesOrder {
	public Object order(Object o) {
		return (ejb.OrderRemote) o;
	}
}
