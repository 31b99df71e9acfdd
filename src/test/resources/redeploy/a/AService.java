/*
 * Remote interface in package a; b.UsesA casts to it.
 */
package a;

@javax.ejb.Remote
public interface AService {
}
