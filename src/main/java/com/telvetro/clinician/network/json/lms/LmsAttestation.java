/*
 * Carries one attestation entry: an id, a sort_key for ordering and its text, all boxed or String
 * and so null until set.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsAttestation {
    private Long id;
    private Long sort_key;
    private String text;

    public final Long getId() {
        return this.id;
    }

    public final Long getSort_key() {
        return this.sort_key;
    }

    public final String getText() {
        return this.text;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setSort_key(Long sort_key) {
        this.sort_key = sort_key;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
