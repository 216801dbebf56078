/*
 * A figure whose area is its int side squared, then widened to double.
 */
package p;

public class Square extends Figure {
	private int side;

	public Square(int side) {
		super("square");
		this.side = side;
	}

	public double area() {
		return side * side;
	}
}
