package r;

/**
 * Compound assignments whose target has side effects: they run once.
 */
public class Compounds {
	int n;

	Compounds next() {
		return this;
	}

	int once(final int[] b, int i) {
		b[i++] += 2;
		next().n -= 3;
		return i;
	}
}
