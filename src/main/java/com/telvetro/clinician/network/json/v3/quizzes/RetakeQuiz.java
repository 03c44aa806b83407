/*
 * Request and reply bodies for retaking a quiz, identified by its segment id.
 */
package com.telvetro.clinician.network.json.v3.quizzes;

public class RetakeQuiz {
	public static class Post {
		private final long segment_id;
		
		public Post(long segmentId)
		{
			segment_id = segmentId;
		}

		public long getSegmentId() {
			return segment_id;
		}
	}
	
	public static class Response {
		private boolean success;
		/**
		 * Returns false when the reply omits success.
		 */
		public boolean wasSuccessful()
		{
			return success;
		}
	}
}
