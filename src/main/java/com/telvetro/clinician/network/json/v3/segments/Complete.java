/*
 * Pairs a request object holding a single segment id with an empty response class.
 */
package com.telvetro.clinician.network.json.v3.segments;

public class Complete {

    public static class Post {
        private long segment_id;

        public Post(long segment_id) {
            this.segment_id = segment_id;
        }
    }

    /**
     * Declares no fields or methods.
     */
    public static class Response {

    }
}
