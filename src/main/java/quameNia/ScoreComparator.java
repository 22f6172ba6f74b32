package quameNia;

import javax.microedition.rms.RecordComparator;

/**
 * Orders the high-score records "name, score, difficulty" by their score field, lowest first. A
 * record whose score cannot be read counts as 0.
 */
public final class ScoreComparator implements RecordComparator {

	public final int compare(byte[] rec1, byte[] rec2) {
		int score1 = getScore(rec1);
		int score2 = getScore(rec2);
		if (score1 < score2)
			return PRECEDES;
		if (score1 > score2)
			return FOLLOWS;
		return EQUIVALENT;
	}

	private static int getScore(byte[] record) {
		String s = new String(record);
		int start = s.indexOf(',') + 1;
		try {
			return Integer.parseInt(s.substring(start, s.indexOf(',', start)).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
