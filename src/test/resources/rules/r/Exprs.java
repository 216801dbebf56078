/*
 * Small expression forms: constant folding, post-increment, numeric promotion, concatenation,
 * unboxing, class literals and array creation.
 */
package r;

import java.util.List;

public class Exprs {
	static final int K = 2 * 3;
	static int a = 1;
	static {
		a = 2;
	}
	int x;
	/**
	 * Field initializers run in order, so x is still 0 here and y starts at 6.
	 */
	int y = x + K;

	int fold() {
		return K + 1;
	}

	int post() {
		int z = x++ * 2;
		return z;
	}

	long widen(int i, char c, byte b) {
		int k = c + 1;
		return i + b - k;
	}

	String first(List<String> l) {
		String s = l.get(0);
		return s;
	}

	boolean isText(Object o) {
		return o instanceof String;
	}

	void fail() {
		throw new IllegalStateException();
	}

	String join(int n, Object o) {
		int p = n, q = p + 1;
		// Concatenation groups left to right: n 1 and o "a" give "n2a".
		return "n" + q + o;
	}

	int boxes(List<Integer> l) {
		Integer c = 0;
		for (int v : l) {
			c += v;
		}
		return c;
	}

	static class Inner {
	}

	Object[] classes() {
		Class<?> k = Exprs.class;
		return new Object[] { k.getName(), Inner.class, int[].class, int.class };
	}

	Object[] arrays(int n) {
		int[][] grid = new int[2][3];
		grid[0][1] = 7;
		return new Object[] { grid, new String[n][], new String[n][2][n] };
	}

	int over(int i) { return i; }
	int over(String s) { return 0; }
}
