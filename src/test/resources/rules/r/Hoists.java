/*
 * Conditions with a conditional operator inside: a bounded scan and a null-guarded length test.
 */
package r;

class Hoists {
	static int positives(int[] a) {
		int i = 0;
		while (i < a.length ? a[i] > 0 : false) {
			i++;
		}
		return i;
	}

	static boolean filled(String s, boolean trim) {
		return s != null && (trim ? s.trim() : s).length() > 0;
	}
}
