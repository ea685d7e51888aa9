// Stand-in for Google's License Verification Library, which no registry serves: see LicenseChecker.
package com.google.android.vending.licensing;

/**
 * Keeps the store's licensing answer.
 */
public interface Policy
{
	/** Reason given with a refusal. */
	int NOT_LICENSED = 1;
}
