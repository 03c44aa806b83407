/*
 * Holds the result of a session check: a token, or, when built by loggedOut, no token and an
 * expired flag that sessionExpired reports.
 */
package com.telvetro.clinician.model;

public class CheckSession
{
    private String jwt;
	private boolean logged_out = false;

    public static CheckSession loggedOut()
	{
		CheckSession s = new CheckSession ();
		s.logged_out = true;
		return s;
	}

    public String getJwt ()
    {
        return jwt;
    }

    public boolean sessionExpired()
	{
		return logged_out;
	}
}
