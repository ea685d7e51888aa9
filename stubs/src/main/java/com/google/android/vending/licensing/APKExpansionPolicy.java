// Stand-in for Google's License Verification Library, which no registry serves: see LicenseChecker.
package com.google.android.vending.licensing;

/**
 * Keeps the expansion files that a licensed answer lists. The stand-in's checker never gives a
 * licensed answer, so it lists none.
 */
public class APKExpansionPolicy implements Policy
{
	public int getExpansionURLCount()
	{
		return 0;
	}

	public String getExpansionURL(int index)
	{
		throw new IndexOutOfBoundsException("No expansion file " + index);
	}

	public String getExpansionFileName(int index)
	{
		throw new IndexOutOfBoundsException("No expansion file " + index);
	}

	public long getExpansionFileSize(int index)
	{
		throw new IndexOutOfBoundsException("No expansion file " + index);
	}
}
