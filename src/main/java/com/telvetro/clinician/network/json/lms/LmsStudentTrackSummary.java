/*
 * Mutable holder of summary values keyed by id, student_id and track_id: a created time and a due
 * date as Date, a completion date as String, a percentage and a viewed count, all boxed and null
 * until set.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.Date;

public final class LmsStudentTrackSummary {
   /**
    * Kept as a String while created_at and due_date are Date, so comparing it with them requires
    * parsing it first; nothing here does that.
    */
   private String completion_date;
   private Integer completion_percentage;
   private Date created_at;
   /**
    * Null when unset, so code comparing it to the current time must handle the null case first.
    */
   private Date due_date;
   private Long id;
   private Long student_id;
   private Long track_id;
   private Long viewed;

   public final String getCompletion_date() {
      return this.completion_date;
   }

   public final Integer getCompletion_percentage() {
      return this.completion_percentage;
   }

   public final Date getCreated_at() {
      return this.created_at;
   }

   public final Date getDue_date() {
      return this.due_date;
   }

   public final Long getId() {
      return this.id;
   }

   public final Long getStudent_id() {
      return this.student_id;
   }

   public final Long getTrack_id() {
      return this.track_id;
   }

   public final Long getViewed() {
      return this.viewed;
   }

   public final void setCompletion_date(String completion_date) {
      this.completion_date = completion_date;
   }

   public final void setCompletion_percentage(Integer completion_percentage) {
      this.completion_percentage = completion_percentage;
   }

   public final void setCreated_at(Date created_at) {
      this.created_at = created_at;
   }

   public final void setDue_date(Date due_date) {
      this.due_date = due_date;
   }

   public final void setId(Long id) {
      this.id = id;
   }

   public final void setStudent_id(Long student_id) {
      this.student_id = student_id;
   }

   public final void setTrack_id(Long track_id) {
      this.track_id = track_id;
   }

   public final void setViewed(Long viewed) {
      this.viewed = viewed;
   }
}
