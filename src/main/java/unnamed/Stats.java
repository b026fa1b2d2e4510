/*
 * Package-wide static int fields, zero until some code assigns them.
 */
package unnamed;

final class Stats {
	static int count;
	static int counter;
}
