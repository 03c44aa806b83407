/*
 * Pairs an attestation id with a chosen answer id; both start null.
 */
package com.telvetro.clinician.network.json.lms

class LmsAttestationPost(
    var attestation_id: Long? = null,
    var answer_id: Long? = null)
