/*
 * Mutable data holder pairing a numeric item id with an optional completion time, an optional
 * percentage and a nested LmsStudentTrackItemDetails; every accessor just reads or writes one
 * field, with no checks.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.Date;

public final class LmsStudentTrackItem {
   private Date completed_at;
   /**
    * Integer here, while LmsStudentTrackItemDetails keeps its completion_percentage as Long, so
    * copying a value between the two needs a conversion.
    */
   private Integer completion_percentage;
   private LmsStudentTrackItemDetails student_track_item_details;
   /**
    * Primitive, so an unset id reads as 0 and cannot be told apart from a real id of 0.
    */
   private long student_track_item_id;

   public final Date getCompleted_at() {
      return this.completed_at;
   }

   public final Integer getCompletion_percentage() {
      return this.completion_percentage;
   }

   public final LmsStudentTrackItemDetails getStudent_track_item_details() {
      return this.student_track_item_details;
   }

   public final long getStudent_track_item_id() {
      return this.student_track_item_id;
   }

   public final void setCompleted_at(Date completed_at) {
      this.completed_at = completed_at;
   }

   public final void setCompletion_percentage(Integer completion_percentage) {
      this.completion_percentage = completion_percentage;
   }

   public final void setStudent_track_item_details(LmsStudentTrackItemDetails student_track_item_details) {
      this.student_track_item_details = student_track_item_details;
   }

   public final void setStudent_track_item_id(long student_track_item_id) {
      this.student_track_item_id = student_track_item_id;
   }
}
