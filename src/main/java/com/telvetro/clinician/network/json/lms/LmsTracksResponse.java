/*
 * Mutable wrapper around one list of LmsTrackListItem entries; the getter returns the stored list,
 * or null when none was set.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.List;

public final class LmsTracksResponse {
   private List<LmsTrackListItem> student_tracks;

   public final List<LmsTrackListItem> getStudent_tracks() {
      return this.student_tracks;
   }

   public final void setStudent_tracks(List<LmsTrackListItem> student_tracks) {
      this.student_tracks = student_tracks;
   }
}
