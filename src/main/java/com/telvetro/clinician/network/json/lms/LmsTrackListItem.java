/*
 * Mutable pair joining an LmsStudentTrackSummary with an LmsTrackSummary; either may be null, and
 * nothing checks that student_track's track_id equals track's id.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsTrackListItem {
   private LmsStudentTrackSummary student_track;
   private LmsTrackSummary track;

   public final LmsStudentTrackSummary getStudent_track() {
      return this.student_track;
   }

   public final LmsTrackSummary getTrack() {
      return this.track;
   }

   public final void setStudent_track(LmsStudentTrackSummary student_track) {
      this.student_track = student_track;
   }

   public final void setTrack(LmsTrackSummary track) {
      this.track = track;
   }
}
