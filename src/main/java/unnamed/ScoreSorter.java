package unnamed;

final class ScoreSorter {

	/**
	 * Sorts the scores in place, highest first.
	 */
	static void sort(int[] scores) {
		for (int i = 1; i < scores.length; i++) {
			int score = scores[i];
			int j = i;
			for (; j > 0 && scores[j - 1] < score; j--) {
				scores[j] = scores[j - 1];
			}
			scores[j] = score;
		}
	}
}
