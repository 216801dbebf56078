/*
 * Abstract Shape whose constructor counts creations in a static field.
 */
package p;

public abstract class Figure implements Shape {
	protected static int created;
	protected String name;

	public Figure(String name) {
		this.name = name;
		created++;
	}

	public String describe() {
		return name + ": " + area();
	}
}
