package com.dratefen.ticabusstreaming.utils;

public class UtilsMediaPlayer {

	/** current as a percentage of total, 0 when total is 0. */
	public static int getProgressPercentage(long current, long total) {
		if (total <= 0)
			return 0;
		return (int) (current * 100 / total);
	}
}
