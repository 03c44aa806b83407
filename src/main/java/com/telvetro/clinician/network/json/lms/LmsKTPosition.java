/*
 * Declares no fields or methods, so an instance holds no data.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsKTPosition {

}
