// Stand-in for Google's License Verification Library, which no registry serves: see LicenseChecker.
package com.google.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
