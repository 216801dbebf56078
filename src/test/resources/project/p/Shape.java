/*
 * Anything that reports its area as a double.
 */
package p;

public interface Shape {
	double area();
}
