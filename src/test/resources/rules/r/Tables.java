/*
 * A static block fills SQUARES before kind, declared later, reads it.
 */
package r;

public class Tables {
	static final int[] SQUARES;

	static {
		int[] t = new int[4];
		for (int i = 0; i < t.length; i++) {
			// Skipping 3 leaves {-1, 1, 4, 0}.
			if (i == 3) {
				continue;
			}
			switch (i) {
			case 0:
				t[i] = -1;
				break;
			default:
				t[i] = i * i;
			}
		}
		SQUARES = t;
	}

	static String kind = SQUARES.length > 3 ? "long" : "short";
}
