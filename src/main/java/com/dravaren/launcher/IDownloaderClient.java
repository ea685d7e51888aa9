package com.dravaren.launcher;

import android.content.Context;

/**
 * What an ExpansionDownloader reports to, and asks of, the one who started it.
 */
public interface IDownloaderClient
{
	/**
	 * Called from the downloader thread when the download state changes.
	 *
	 * @param newState One of the state codes of ExpansionDownloader.
	 */
	void onDownloadStateChanged(int newState);

	/**
	 * Called from the downloader thread as bytes arrive.
	 *
	 * @param overallTotal    Size of all expansion files in bytes.
	 * @param overallProgress Bytes of them in place so far.
	 */
	void onDownloadProgress(long overallTotal, long overallProgress);

	/**
	 * @return Context whose OBB folder receives the files.
	 */
	Context getContext();

	/**
	 * @return The store's answer to which expansion files this version has.
	 */
	IExpansionPolicy getExpansionPolicy();
}
