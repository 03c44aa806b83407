/*
 * Parses a JSON string with Gson into an authorization link and a message, which
 * getComplianceAuthorization and getError return.
 */
package com.telvetro.clinician.model;

import com.google.gson.Gson;

public class ComplianceAuthorization
{
	private String msg;
	private String authorize_link;

	public static ComplianceAuthorization createFromString (final String jsonString)
	{
        return new Gson().fromJson(jsonString, ComplianceAuthorization.class);
    }

	public String getComplianceAuthorization ()
	{
		return authorize_link;
	}

	public String getError ()
	{
		return msg;
	}

}
