/*
 * Request body recording a visit to a segment. The reply has no fields, so its contents are
 * ignored.
 */
package com.telvetro.clinician.network.json.v3.segments;

public class Visit {
	public static class Post {
		private long segment_id;

		public Post(long segmentId) {
			segment_id = segmentId;
		}
	}

	public static class Response {
	}
}
