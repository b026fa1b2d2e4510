/*
 * Formats an int array as bracketed comma-separated values, so {1, 2} gives "[1,2]", but an empty
 * array yields the text "null".
 */
package unnamed;

public final class IntArrayFormatter {

	private IntArrayFormatter() {
	}

	public static String formatArray(int[] values) {
		if (values.length == 0) return "null";
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for (int index = 0; index < values.length; index++) {
			buffer.append("" + values[index] + ",");
		}
		// Drops the comma written after the last value.
		buffer.deleteCharAt(buffer.length() - 1);
		buffer.append("]");
		return buffer.toString();
	}
}
