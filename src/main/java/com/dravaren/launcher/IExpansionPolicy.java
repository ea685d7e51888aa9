package com.dravaren.launcher;

/**
 * Asks the store which expansion files this version of the app has, and where they are.
 */
public interface IExpansionPolicy
{
	/** The store answered and lists the files. */
	int LICENSED = 0;
	/** The store answered that this copy is not licensed. */
	int NOT_LICENSED = 1;
	/** The store could not be asked or gave no answer. */
	int NO_RESPONSE = 2;

	/**
	 * Asks the store. Blocks until it answers, so it is called from the downloader thread.
	 *
	 * @return LICENSED, NOT_LICENSED or NO_RESPONSE.
	 */
	int checkAccess();

	/**
	 * @return Number of expansion files in the last licensed answer.
	 */
	int getExpansionFileCount();

	/**
	 * @param index File index, below getExpansionFileCount().
	 *
	 * @return Address to fetch the file from.
	 */
	String getExpansionFileURL(int index);

	/**
	 * @param index File index, below getExpansionFileCount().
	 *
	 * @return File name in the OBB folder.
	 */
	String getExpansionFileName(int index);

	/**
	 * @param index File index, below getExpansionFileCount().
	 *
	 * @return File size in bytes.
	 */
	long getExpansionFileSize(int index);
}
