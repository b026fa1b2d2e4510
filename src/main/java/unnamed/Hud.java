/*
 * Persists the current mission and a top-five score table in two record stores through
 * RecordStorage. Each value is kept as one 4-byte little-endian record. The mission lives in
 * record 1 of its store, and the scores fill records 1 to 5, highest first.
 */
package unnamed;

public final class Hud {
    private static String missionStoreName = "bmission", scoreStoreName = "bscore";
	private static int maxScores = 5;
	
	public static void saveMission(int mission) {
		byte [] bytesMission = Hud.toBytes(mission, 4);
		RecordStorage rs = new RecordStorage(missionStoreName);
		// An empty store needs addRecord to create record 1; after that, setRecord overwrites it.
		if (rs.getRecordCount() == 0)
			rs.addRecord(bytesMission);
		else
			rs.setRecord(1, bytesMission);
		new StringBuffer().append("saveMission ").append(mission);
	}

	public static int loadMission() {
		RecordStorage rs = new RecordStorage(missionStoreName);
		if (rs.getRecordCount() == 0) {
			return 0;
		} else {
			byte[] bytesMission = rs.readFirstRecord(1);
			int mission = Hud.fromBytes(bytesMission);
			new StringBuffer().append("mission ").append(mission);
			return mission;
		}
	}

	public static void saveScore(int score) {
		RecordStorage rs = new RecordStorage(scoreStoreName);
		// loadScores creates five zero records when the store is empty, and the setRecord calls
		// below rely on those records existing.
		int[] scores = loadScores();
		int[] temp = new int[scores.length + 1];
		for (int i = 0; i < temp.length; i++) {
			if (i == temp.length - 1) {
				temp[i] = score;
			} else {
				temp[i] = scores[i];
			}
		}

		// Sorts the six values in descending order and keeps the first five, so the lowest drops
		// out: {90,50,0,0,0} plus 70 stores {90,70,50,0,0}.
		for (int i = 0; i < temp.length; i++) {
			for (int j = i + 1; j < temp.length; j++) {
				if (temp[i] < temp[j]) {
					int t = temp[i];
					temp[i] = temp[j];
					temp[j] = t;
				}
			}
		}

		byte[] b = null;
		for (int i = 0; i < temp.length && i < maxScores; i++) {
			b = Hud.toBytes(temp[i], 4);
			rs.setRecord(i + 1, b);
		}
		new StringBuffer().append("saveScore ").append(IntArrayFormatter.formatArray(temp));
	}

	public static int[] loadScores() {
		RecordStorage rs = new RecordStorage(scoreStoreName);
		byte[][] records = rs.readAllRecords();
		int[] scores = new int[maxScores];
		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				scores[i] = Hud.fromBytes(records[i]);
			}
		} else {
			byte[] b = new byte[4];
			for (int i = 0; i < maxScores; i++) {
				rs.addRecord(b);
			}
		}
		new StringBuffer().append("getScore ").append(IntArrayFormatter.formatArray(scores));
		return scores;
	}
	
	private static byte[] toBytes(int value, int len) {
        // Writes the lowest byte first, so 258 becomes {2,1,0,0}.
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int shift = i << 3; // i * 8
            b[i] = (byte) ((value >> shift) & 0xFF);
        }
        return b;
    }
	
	private static int fromBytes(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            int shift = i << 3; // i * 8
            // Masking with 0xFF stops each byte from sign-extending. {2,1,0,0} gives 258, and four
            // 0xFF bytes give -1.
            value |= (b[i] & 0xFF) << shift;
        }
        return value;
    }
}
