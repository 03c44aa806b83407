package com.telvetro.clinician.model;

import java.util.Date;

/**
 * Read-only record of one attestation answer, with the name of the person who gave it and the time
 * it was last updated.
 */
public class Attestation
{
    private String last_name;
    private Date updated_at;
    private String first_name;
    private String answer_text;
    private long answer_id;

    public Attestation (long attestation_id, long answerId, String answerText, String firstName, String lastName, Date updatedAt)
    {
        last_name = lastName;
        updated_at = updatedAt;
        first_name = firstName;
        answer_text = answerText;
        answer_id = answerId;
    }

    /**
     * The answer id corresponding to the attestation
     *
     * @return the answer id
     */
    public long getAnswerId ()
    {
        return answer_id;
    }

    /**
     * The date the attestation was last updated
     *
     * @return date of attestation
     */
    public Date getDate ()
    {
        return updated_at;
    }

    /**
     * First name of the person who gave the attestation
     *
     * @return first name
     */
    public String getFirstName ()
    {
        return first_name;
    }

    /**
     * Last name of the person who gave the attestation
     *
     * @return Last name
     */
    public String getLastName ()
    {
        return last_name;
    }
}
