package com.garbevan;

/**
 * How a leaderboard's integer score is shown. Each constant carries the "parser" name used in the
 * master data; toString() gives that name back.
 */
public enum LeaderboardFormat {
	LeaderboardFormatInteger("integer"),
	LeaderboardFormatFloat1("float1"),
	LeaderboardFormatFloat2("float2"),
	LeaderboardFormatFloat3("float3"),
	LeaderboardFormatElaspedTimeToMinute("elapsed_time_to_minute"),
	LeaderboardFormatElaspedTimeToSecond("elapsed_time_to_second"),
	LeaderboardFormatElaspedTimeToTheHunsredthOfASecond("elapsed_time_to_the_hundredth_of_a_second"),
	LeaderboardFormatMoneyWholeNumbers("money_whole_numbers"),
	LeaderboardFormatMoneyTwoDecimals("money_two_decimals");

	/**
	 * Must equal the server's "parser" name exactly; the match is case sensitive.
	 */
	private String format;
	private LeaderboardFormat(String format) {
		this.format = format;
	}

	/**
	 * Maps a "parser" name to its format; null or an unknown name gives LeaderboardFormatInteger,
	 * the same default LeaderboardModel uses.
	 */
	public static LeaderboardFormat valueOfFormat(String format) {
		for (LeaderboardFormat value : values()) {
			// Calling equals on the constant's name makes a null argument safe: it never matches
			// and falls through to the default.
			if (value.format.equals(format)) {
				return value;
			}
		}
		return LeaderboardFormatInteger;
	}

	/**
	 * Returns the "parser" name, not the constant name, so valueOfFormat(toString()) round-trips.
	 */
	public String toString() {
		return format;
	}
}
