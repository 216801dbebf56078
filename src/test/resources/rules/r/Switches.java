/*
 * Switch statements with a side-effecting selector and a default that falls through.
 */
package r;

public class Switches {
	int pos;

	int next() {
		return pos++;
	}

	int read() {
		switch (next()) {
		case 0:
			return 10;
		case 1:
			return 11;
		}
		return -1;
	}

	static int late(int x) {
		int r = 0;
		switch (x) {
		case 1:
			r = 1;
			break;
		default:
			// No break here, so x 7 ends at 7.
			r = 5;
		case 2:
			r += 2;
		}
		return r;
	}
}
