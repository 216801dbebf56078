/*
 * A static counter numbers things: first takes 0, and each new instance takes the next two values.
 */
package r;

public class Ids {
	static int next;
	static int first = next++;
	final int id = next++;
	int copy;
	{
		int k = next++;
		copy = k;
	}

	int id() {
		return id + copy;
	}
}
