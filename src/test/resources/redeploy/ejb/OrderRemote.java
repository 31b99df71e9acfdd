/*
 * Empty interface that a.UsesOrder casts to; nothing else refers to it.
 */
package ejb;

public interface OrderRemote {
}
