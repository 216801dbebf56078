/*
 * An enum of two constants whose ordinal Main's switch tests.
 */
package p;

public enum Color {
	RED, GREEN
}
