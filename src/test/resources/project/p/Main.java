/*
 * A sample program for the compile-button test, with generics and unboxing, an anonymous Runnable,
 * an inner class, and a loop with continue, break and a switch.
 */
package p;

import java.util.ArrayList;
import java.util.List;

public class Main {
	static int total;
	private int offset = 2;

	class Counter {
		int next(int i) {
			return i + offset;
		}
	}

	static int sum(int[] values) {
		int s = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < 0) continue;
			if (values[i] > 100) break;
			s += values[i];
		}
		return s;
	}

	static String name(Color color) {
		switch (color.ordinal()) {
		case 0:
			return "red";
		default:
			return "other";
		}
	}

	public static void main(String[] args) {
		List<Integer> list = new ArrayList<Integer>();
		list.add(3);
		int first = list.get(0);
		Shape shape = new Square(first);
		Runnable r = new Runnable() {
			public void run() {
				total++;
			}
		};
		r.run();
		// sum skips -2 and returns 1 + 3 = 4; Counter adds offset 2, so n is 6.
		int n = new Main().new Counter().next(sum(new int[] {1, -2, 3}));
		System.out.println("n=" + n + name(Color.RED) + shape.area());
	}
}
