/*
 * Loop forms with early exits: an unbounded search, a do-while with continue, and a labeled break.
 */
package r;

public class Loops {
	static int find(int[] a, int x) {
		int i = 0;
		while (true) {
			if (a[i] == x) return i;
			i++;
		}
	}

	static int skipOdd(int n) {
		int s = 0;
		do {
			n--;
			// continue jumps to the n > 0 test.
			if (n % 2 == 1) continue;
			s += n;
		} while (n > 0);
		return s;
	}

	static int labeled(int[][] m) {
		int c = 0;
		rows:
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[i].length; j++) {
				if (m[i][j] < 0) break rows;
				c++;
			}
		}
		return c;
	}
}
