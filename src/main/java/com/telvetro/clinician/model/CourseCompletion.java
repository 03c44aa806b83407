/*
 * Holds two fixed flags, whether a course was started and whether it was completed, and compares
 * and hashes by both. Nothing ties the two together, so completed without started is accepted.
 */
package com.telvetro.clinician.model;

public class CourseCompletion {

	public CourseCompletion(boolean courseStarted, boolean courseCompleted) {
		_courseStarted = courseStarted;
		_courseCompleted = courseCompleted;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;

		if ( !(obj instanceof CourseCompletion)) return false;

		CourseCompletion that = (CourseCompletion) obj;

		if (_courseStarted != that._courseStarted) return false;

		return _courseCompleted == that._courseCompleted;
	}

	/**
	 * For started true and completed false, the result is 1*31 + 0 = 31.
	 */
	public int hashCode() {
		int result = (_courseStarted? 1: 0);
		result = 31 * result + (_courseCompleted? 1: 0);
		return result;
	}

	public boolean isCourseCompleted() {
		return _courseCompleted;
	}

	public boolean isCourseStarted() {
		return _courseStarted;
	}

	public String toString() {
		return "CourseCompletion{" +
			"_courseStarted=" + _courseStarted +
			", _courseCompleted=" + _courseCompleted +
			'}';
	}

	private boolean _courseStarted;
	private boolean _courseCompleted;
}
