/*
 * Fixed set of item kinds, each carrying a label string returned by getRawType().
 */
package com.telvetro.clinician.network.json.lms;

public enum LmsTrackItemType {
   COURSE("Course"),
   TEST("Test"),
   TEXT("Text and Links"),
   FILE("File"),
   VIDEO("Video"),
   /**
    * Its label "Custom Course" differs from the name SCORM, so lookups by raw string must compare
    * against getRawType(), not name().
    */
   SCORM("Custom Course"),
   ATTESTATION("Attestation"),
   EVENT("Event"),
   QUIZ("Quiz");

   private final String rawType;

   private LmsTrackItemType(String rawType) {
      this.rawType = rawType;
   }

   public final String getRawType() {
      return this.rawType;
   }
}
