// Stand-in for Google's License Verification Library (com.google.android.vending.licensing), which
// no registry serves and whose licensing service can't be reached here. It has only the members that
// GoogleExpansionPolicy calls, and its check always answers "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks Google Play whether this copy of the app is licensed.
 */
public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy)
	{
	}

	/**
	 * The stand-in refuses every check.
	 */
	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
