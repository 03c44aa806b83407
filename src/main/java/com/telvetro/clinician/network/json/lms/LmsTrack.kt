/*
 * Describes a track: sections, the student's progress, a sequential flag, a minimum score, and
 * publish and archive times kept as strings.
 */
package com.telvetro.clinician.network.json.lms

class LmsTrack {
    var id: Long? = null
    var name: String? = null
    var sequential: Boolean = false
    var description: String? = null
    var student_track: LmsStudentTrack? = null
    var sections: List<LmsSection>? = null
    var min_score: Int = 0
    var track_type_id: Long = 0
    var published_at: String = ""
    var archived_at: String = ""
    var cover_photo: String = ""
    var creator_name: String = ""
}
