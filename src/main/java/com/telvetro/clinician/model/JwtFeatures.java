/*
 * An empty final class with no fields or methods.
 */
package com.telvetro.clinician.model;

public final class JwtFeatures {}
