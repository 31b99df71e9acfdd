/*
 * Empty class with no reference to any other type here.
 */
package c;

public class Alone {
}
