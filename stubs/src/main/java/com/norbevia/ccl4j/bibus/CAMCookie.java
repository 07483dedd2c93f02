/*
 * Stand-in for the maker's cam_passport cookie value. The sign-in stand-in (com.norbevia.CAM.AAA)
 * sets the cookie to the URL-encoded passport id.
 */
package com.norbevia.ccl4j.bibus;

public class CAMCookie
{
	private final String passportID;

	CAMCookie(String passportID)
	{
		this.passportID = passportID;
	}

	public String getPassportID()
	{
		return passportID;
	}
}
