package com.garbevan;

import java.util.HashMap;

/**
 * Result of a match, built by the game: grade points and match scores keyed by username.
 */
public class GameSet {

	/**
	 * Both maps are keyed by username. The getters return these maps themselves, so a caller's
	 * changes write through.
	 */
	private HashMap<String, Integer> mGradePoint = new HashMap<String, Integer>();
	private HashMap<String, Long> mMatchScore = new HashMap<String, Long>();

	public GameSet() {
	}

	public HashMap<String, Integer> getGradePoint() {
		return mGradePoint;
	}

	public HashMap<String, Long> getMatchScore() {
		return mMatchScore;
	}

	/**
	 * Keeps the given map, not a copy.
	 */
	public void setGradePoint(HashMap<String, Integer> gradePoint) {
		this.mGradePoint = gradePoint;
	}

	public void setMatchScore(HashMap<String, Long> matchScore) {
		this.mMatchScore = matchScore;
	}

	@Override
	public String toString() {
		return "GradePoint:" + mGradePoint + " MatchScore:" + mMatchScore;
	}
}
