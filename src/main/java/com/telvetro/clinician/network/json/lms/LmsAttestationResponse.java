/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsAttestationResponse {

}
