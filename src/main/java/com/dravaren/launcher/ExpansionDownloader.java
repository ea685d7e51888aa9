package com.dravaren.launcher;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thread that fetches the expansion files the store lists and reports its progress to a client.
 */
public class ExpansionDownloader extends Thread
{
	/** Download state codes, as LauncherActivity.getDownloadStateName lists them. */
	public static final int STATE_FETCHING_URL = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_FAILED_UNLICENSED = 15;
	public static final int STATE_FAILED_FETCHING_URL = 16;
	public static final int STATE_FAILED_CANCELED = 18;
	public static final int STATE_FAILED = 19;

	/** Logger tag. */
	private static final String TAG = "SparkDownloader";

	/** Receives states and progress. */
	private final IDownloaderClient m_Client;
	/** Set by requestAbortDownload, read by the download loop. */
	private volatile boolean m_AbortRequested = false;

	/**
	 * Constructor.
	 *
	 * @param client Receives states and progress, and names the store's policy.
	 */
	public ExpansionDownloader(IDownloaderClient client)
	{
		m_Client = client;
	}

	/**
	 * Stops the download, which then ends in FAILED_CANCELED.
	 */
	public void requestAbortDownload()
	{
		m_AbortRequested = true;
	}

	/**
	 * Returns the app's OBB folder, where expansion files lie.
	 *
	 * @param c Application context.
	 *
	 * @return Path of the folder.
	 */
	public static String getSaveFilePath(Context c)
	{
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	/**
	 * Checks that an expansion file lies in the OBB folder with its size.
	 *
	 * @param c                    Application context.
	 * @param fileName             File name.
	 * @param fileSize             Expected size in bytes.
	 * @param deleteFileOnMismatch True to delete a file of another size.
	 *
	 * @return True if the file is there with its size.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		final File file = new File(getSaveFilePath(c), fileName);
		if (file.exists())
		{
			if (file.length() == fileSize)
			{
				return true;
			}
			if (deleteFileOnMismatch)
			{
				file.delete();
			}
		}
		return false;
	}

	/**
	 * Maps a download state code to the string that describes it.
	 *
	 * @param state Download state code.
	 *
	 * @return String resource id.
	 */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state)
		{
			case 1: return R.string.state_idle;
			case 2: return R.string.state_fetching_url;
			case 3: return R.string.state_connecting;
			case 4: return R.string.state_downloading;
			case 5: return R.string.state_completed;
			case 6: return R.string.state_paused_network_unavailable;
			case 7: return R.string.state_paused_by_request;
			case 8: return R.string.state_paused_wifi_disabled_need_cellular_permission;
			case 9: return R.string.state_paused_need_cellular_permission;
			case 10: return R.string.state_paused_wifi_disabled;
			case 11: return R.string.state_paused_need_wifi;
			case 12: return R.string.state_paused_roaming;
			case 13: return R.string.state_paused_network_setup_failure;
			case 14: return R.string.state_paused_sdcard_unavailable;
			case 15: return R.string.state_failed_unlicensed;
			case 16: return R.string.state_failed_fetching_url;
			case 17: return R.string.state_failed_sdcard_full;
			case 18: return R.string.state_failed_canceled;
			case 19: return R.string.state_failed;
		}
		return R.string.state_unknown;
	}

	@Override
	public void run()
	{
		m_Client.onDownloadStateChanged(STATE_FETCHING_URL);
		final IExpansionPolicy policy = m_Client.getExpansionPolicy();
		final int access = policy.checkAccess();
		if (isInterrupted())
		{
			return;
		}
		if (access != IExpansionPolicy.LICENSED)
		{
			m_Client.onDownloadStateChanged(access == IExpansionPolicy.NOT_LICENSED ? STATE_FAILED_UNLICENSED : STATE_FAILED_FETCHING_URL);
			return;
		}
		final Context c = m_Client.getContext();
		final int count = policy.getExpansionFileCount();
		// Files already in place count as done, so progress runs over all files.
		long total = 0;
		long done = 0;
		final boolean[] inPlace = new boolean[count];
		for (int i = 0; i < count; ++i)
		{
			total += policy.getExpansionFileSize(i);
			inPlace[i] = doesFileExist(c, policy.getExpansionFileName(i), policy.getExpansionFileSize(i), true);
			if (inPlace[i])
			{
				done += policy.getExpansionFileSize(i);
			}
		}
		new File(getSaveFilePath(c)).mkdirs();
		for (int i = 0; i < count; ++i)
		{
			if (inPlace[i])
			{
				continue;
			}
			final String fileName = policy.getExpansionFileName(i);
			final long fileSize = policy.getExpansionFileSize(i);
			final File file = new File(getSaveFilePath(c), fileName);
			try
			{
				m_Client.onDownloadStateChanged(STATE_CONNECTING);
				final HttpURLConnection connection = (HttpURLConnection)new URL(policy.getExpansionFileURL(i)).openConnection();
				try
				{
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						throw new IOException("HTTP " + connection.getResponseCode() + " for \"" + fileName + "\"");
					}
					m_Client.onDownloadStateChanged(STATE_DOWNLOADING);
					try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(file))
					{
						final byte[] b = new byte[8192];
						for (int n; (n = is.read(b)) != -1;)
						{
							if (isInterrupted() || m_AbortRequested)
							{
								break;
							}
							os.write(b, 0, n);
							done += n;
							m_Client.onDownloadProgress(total, done);
						}
					}
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Failed to fetch \"" + fileName + "\".", e);
			}
			if (isInterrupted())
			{
				file.delete();
				return;
			}
			if (m_AbortRequested)
			{
				file.delete();
				m_Client.onDownloadStateChanged(STATE_FAILED_CANCELED);
				return;
			}
			// A failed fetch leaves no file or one of another size.
			if (!doesFileExist(c, fileName, fileSize, true))
			{
				m_Client.onDownloadStateChanged(STATE_FAILED);
				return;
			}
		}
		m_Client.onDownloadStateChanged(STATE_COMPLETED);
	}
}
