/*
 * Sums the lengths of the strings a queue's iterator yields.
 */
package r;

import java.util.Queue;

public class Iterations {
	static int total(Queue<String> q) {
		int n = 0;
		for (String s : q) {
			n += s.length();
		}
		return n;
	}
}
