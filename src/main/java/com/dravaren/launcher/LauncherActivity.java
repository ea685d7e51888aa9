/*
 * Gatekeeps game startup on expansion (OBB) files: it reads the expected file names and sizes from
 * the bundled game.json asset, checks them on external storage, and then either starts the game
 * activity named in the manifest meta-data or shows a download screen. A small state machine
 * driven by setLaunchState chains the steps synchronously. It moves between checking files, asking
 * for read or write storage permission, downloading, launching, failing and exiting. Permission
 * prompts and the settings screen park the machine in WaitForResponse or WaitForResume until
 * onRequestPermissionsResult or onResume pick it up again. An ExpansionDownloader runs the
 * download and reports back through the IDownloaderClient callbacks, which update the shared
 * progress and button views.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the downloader's client: it supplies the context and expansion policy and receives state
 * and progress callbacks, while its own LaunchState field decides what happens next.
 */
public class LauncherActivity extends Activity implements IDownloaderClient
{
	/**
	 * Represents states of the launch activity.
	 */
	private enum LaunchState
	{
		CheckExpansionFiles,
		Launch,
		Download,
		RequestRead,
		RequestWrite,
		/**
		 * WaitForResponse and WaitForResume have no entry handler in setLaunchState; they only
		 * record that a permission answer or a return from the settings screen is pending.
		 */
		WaitForResponse,
		WaitForResume,
		Failed,
		Exit
	}

	/**
	 * Holds an information about an expansion file.
	 */
	private static class ExpansionFile
	{
		/** File name. */
		public final String File;
		/** File size in bytes. */
		public final long FileSize;

		/**
		 * Constructor.
		 *
		 * @param file     The file name.
		 * @param fileSize The file size in bytes.
		 */
		ExpansionFile(String file, long fileSize)
		{
			this.File = file;
			this.FileSize = fileSize;
		}
	}

	/** Logger tag. */
	private static final String TAG = "SparkLauncher";
	/** Current activity state. */
	private LaunchState m_LaunchState = LaunchState.CheckExpansionFiles;

	/** Runtime storage store. */
	private SharedPreferences m_SharedPreferences;

	/** State related fields. */
	private ExpansionDownloader m_Downloader;
	/**
	 * Last download state shown; -1 matches no state, so the first onDownloadStateChanged call
	 * always updates the views.
	 */
	private int m_State = -1;
	/** UI related fieds. */
	private ProgressBar m_ProgressBar;
	/**
	 * Shown in place of m_ProgressBar when a download state counts as failed; both bars receive
	 * the same progress and indeterminate values.
	 */
	private ProgressBar m_ErrorProgressBar;
	private TextView m_StatusText;
	private View m_Dashboard;
	private View m_RetryDashboard;
	private Button m_CancelButton;
	private Button m_RetryButton;

	/**
	 * Reads whole stream and return its content as a string.
	 *
	 * @param is Stream to read.
	 *
	 * @return Content of the stream.
	 */
	private String readInputStream(InputStream is) throws IOException
	{
		StringBuffer content = new StringBuffer();
		final byte[] b = new byte[4096];
		// read returns -1 at end of stream, and n may be smaller than the buffer, so only the
		// first n bytes of each chunk are decoded.
		for (int n; (n = is.read(b)) != -1;)
		{
			content.append(new String(b, 0, n));
		}
		return content.toString();
	}

	/**
	 * Generates name of an expansion file.
	 *
	 * @param c           Application context.
	 * @param mainFile    True for main version, false for patch.
	 * @param versionCode Application version code.
	 *
	 * @return Expansion file name.
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		final String fileVersionPrefix = mainFile ? "main." : "patch.";
		// Example: mainFile true with versionCode 7 gives "main.7." followed by the package name
		// and ".obb".
		return fileVersionPrefix + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * Read game settings from game.json file.
	 *
	 * @return List of expansion files to download and install.
	 */
	private ExpansionFile[] getExpansionFiles() throws Exception
	{
		// try-with-resources closes the asset stream on success and on both failure paths.
		try (final InputStream settingsStream = getAssets().open("game.json"))
		{
			// Read file.
			final String jsonContent = readInputStream(settingsStream);
			final JSONObject gameConfig = new JSONObject(jsonContent);
			// Get versions and file sizes info.
			final int mainFileVersion = gameConfig.optInt("obb_main_version", 0);
			final int mainFileSize = gameConfig.optInt("obb_main_size", 0);
			final int patchFileVersion = gameConfig.optInt("obb_patch_version", 0);
			final int patchFileSize = gameConfig.optInt("obb_patch_size", 0);
			// Fill resulting array.
			final List<ExpansionFile> list = new ArrayList<ExpansionFile>();
			// Both version and size must be positive; a main version of 3 with size 0 adds
			// nothing, and a config with neither entry yields an empty array.
			if ((mainFileVersion > 0) && (mainFileSize > 0))
			{
				list.add(new ExpansionFile(getExpansionAPKFileName(this, true, mainFileVersion), mainFileSize));
			}
			if ((patchFileVersion > 0) && (patchFileSize > 0))
			{
				list.add(new ExpansionFile(getExpansionAPKFileName(this, false, patchFileVersion), patchFileSize));
			}
			return list.toArray(new ExpansionFile[0]);
		}
		catch (IOException e)
		{
			// Errors are rewrapped with a readable message; callers see a plain Exception with the
			// original as its cause.
			throw new Exception("Failed to open game.json. Please check you assets.", e);
		}
		catch (JSONException e)
		{
			throw new Exception("Failed to parse game.json.", e);
		}
	}

	private boolean expansionFilesDelivered()
	{
		// Stays null when reading game.json fails, so a broken config is handled the same as an
		// empty one.
		ExpansionFile[] xfs = null;
		try
		{
			xfs = getExpansionFiles();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		boolean result = true;
		// An empty or unreadable list returns false, which keeps onCreate on the download path
		// instead of launching.
		if (xfs == null || xfs.length <= 0)
		{
			Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
			result = false;
		}
		else
		{
			Log.v(TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath(this) + "\":");
			// Every file is checked and logged even after one is missing; the result is false if
			// any check fails.
			for (ExpansionFile xf : xfs)
			{
				// Each lookup passes both the name and the byte size from game.json to
				// ExpansionDownloader.doesFileExist.
				boolean fileFound = ExpansionDownloader.doesFileExist(this, xf.File, xf.FileSize, false);
				Log.v(TAG, "    \"" + xf.File + "\": " + (fileFound ? "Found" : "Not found"));
				if (!fileFound)
				{
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Must run before any download state is shown, because onDownloadStateChanged and
	 * onDownloadProgress write to the views found here.
	 */
	private void initializeDownloadUI()
	{
		// Load GUI.
		setContentView(R.layout.main);
		// Get controls.
		m_ProgressBar = findViewById(R.id.progress_bar);
		m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
		m_StatusText = findViewById(R.id.status_text);
		m_Dashboard = findViewById(R.id.pause_cancel_buttons);
		m_RetryDashboard = findViewById(R.id.retry_buttons);
		m_CancelButton = findViewById(R.id.cancel_download_button);
		m_RetryButton = findViewById(R.id.retry_download_button);
		// Pause is looked up only to hide it; it gets no click handler.
		final Button pauseButton = findViewById(R.id.pause_download_button);
		// Hide controls that stops the download process.
		pauseButton.setVisibility(View.GONE);
		// Retry becomes visible only once startDownload has created a downloader.
		m_RetryButton.setVisibility(View.GONE);
		// Hide cancel button.
		m_CancelButton.setVisibility(View.GONE);
		// Set initial status string.
		m_StatusText.setText("");

		// Setup event handlers.
		// Cancel download process.
		m_CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				m_Downloader.requestAbortDownload();
			}
		});
		// Retry download process.
		m_RetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				// Only acts while in Download: the current downloader is interrupted and a fresh
				// instance is created and started in its place.
				if (m_LaunchState == LaunchState.Download)
				{
					m_Downloader.interrupt();
					m_Downloader = new ExpansionDownloader(LauncherActivity.this);
					m_Downloader.start();
				}
			}
		});
	}

	/**
	 * Reads the meta-data of the component this activity was started as; returns null when the
	 * bundle or key is missing or the component is not found.
	 */
	private String getMetaDataString(final String key)
	{
		try
		{
			final ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				final Object val = ai.metaData.get(key);
				if (val != null)
				{
					return val.toString();
				}
			}
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			// Nothing to do.
		}
		return null;
	}

	private void launchGameActivity()
	{
		final Intent intent = new Intent();
		// The target class name comes from the SPARK_GAME_ACTIVITY meta-data entry of this
		// activity.
		intent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
		startActivity(intent);
		// finish removes the launcher from the back stack, and overridePendingTransition(0, 0)
		// right after it suppresses the switch animation.
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Asks for one runtime permission, possibly through a dialog first; returns true when a
	 * request or dialog was started and the caller must wait, and false below Android M so the
	 * caller moves to Failed.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	boolean requestPermissionWithPrettyPlease(final String permission, final int requestId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// shouldExplain comes from the system; shouldShowSettings becomes true once
			// markAsAsked has stored false for this permission.
			final boolean shouldExplain = shouldShowRequestPermissionRationale(permission);
			final boolean shouldShowSettings = !shouldWeAsk(permission);
			Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
			Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
			Log.v(TAG, "Should show settings: " + (shouldShowSettings ? "Yes" : "No"));
			// Case table: with neither flag the system prompt is requested directly; a rationale
			// shows a Retry dialog; asked before with no rationale shows a Settings dialog that
			// opens the app's details page.
			if (shouldExplain || shouldShowSettings)
			{
				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// The state is set before the request or settings launch is posted, so
						// onRequestPermissionsResult or onResume find a waiting state when they
						// run.
						if (shouldExplain)
						{
							setLaunchState(LaunchState.WaitForResponse);
						}
						else
						{
							setLaunchState(LaunchState.WaitForResume);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if (shouldExplain)
								{
									// Only this path records the permission as asked, so a later
									// call without a rationale lands in the settings branch.
									markAsAsked(permission);
									requestPermissions(new String[] {permission}, requestId);
								}
								else // shouldShowSettings
								{
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							}
						});
					}
				};
				final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Exit finishes the activity; onEnterExit then resets the field to
						// CheckExpansionFiles.
						setLaunchState(LaunchState.Exit);
						dialog.dismiss();
					}
				};
				final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Fires on every dismissal, including back or an outside tap on this
						// cancelable dialog; any state other than the two waiting states and Exit
						// leads to Exit.
						if (m_LaunchState != LaunchState.WaitForResponse &&
						    m_LaunchState != LaunchState.WaitForResume &&
						    m_LaunchState != LaunchState.Exit)
						{
							setLaunchState(LaunchState.Exit);
							dialog.dismiss();
						}
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(shouldExplain ?
								R.string.permission_retry_rationale :
								R.string.permission_settings_rationale)
						.setPositiveButton(shouldExplain ?
								R.string.text_button_retry :
								R.string.text_button_settings,
								okListener)
						.setNegativeButton(R.string.text_button_cancel, cancelListener)
						.setOnDismissListener(dismissListener)
						.setCancelable(true)
						.create();
				dialog.show();
			}
			else
			{
				// First request for this permission: no dialog, the system prompt appears directly
				// and its answer arrives in onRequestPermissionsResult.
				setLaunchState(LaunchState.WaitForResponse);
				requestPermissions(new String[] {permission}, requestId);
			}
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean hasReadPermission()
	{
		// Below Android M storage permissions are granted at install time, so this reports true
		// without asking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean hasWritePermission()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean requestReadPermission()
	{
		// Request code 100 marks a read request; onRequestPermissionsResult branches on it.
		return requestPermissionWithPrettyPlease(Manifest.permission.READ_EXTERNAL_STORAGE, 100);
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean requestWritePermission()
	{
		// Request code 101 marks a write request; onRequestPermissionsResult branches on it.
		return requestPermissionWithPrettyPlease(Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean shouldShowReadPermissionRationale()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) : false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	boolean shouldShowWritePermissionRationale()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) : false;
	}

	private boolean shouldWeAsk(final String permission)
	{
		// Defaults to true, so a permission never marked counts as not yet asked; the key is the
		// permission string itself.
		return m_SharedPreferences.getBoolean(permission, true);
	}

	private void markAsAsked(String permission)
	{
		// apply writes to disk asynchronously, but the in-memory value is visible to shouldWeAsk
		// at once.
		m_SharedPreferences.edit().putBoolean(permission, false).apply();
	}

	/**
	 * Entry handlers run synchronously and may call setLaunchState again, so one call can chain
	 * states; for example CheckExpansionFiles with files missing and no write permission goes on
	 * to Download and then RequestWrite.
	 */
	private void setLaunchState(final LaunchState state)
	{
		Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + state.toString() + "\"");
		final LaunchState lastState = m_LaunchState;
		// The field is updated before the handler runs so nested transitions and later callbacks
		// see the new state.
		m_LaunchState = state;
		switch (m_LaunchState)
		{
			case CheckExpansionFiles: onEnterCheckExpansionFiles(lastState); break;
			case Launch: onEnterLaunch(lastState); break;
			case Download: onEnterDownload(lastState); break;
			case RequestRead: onEnterRequestRead(lastState); break;
			case RequestWrite: onEnterRequestWrite(lastState); break;
			case Failed: onEnterFailed(lastState); break;
			case Exit: onEnterExit(lastState); break;
		}
	}

	private void onEnterCheckExpansionFiles(final LaunchState lastState)
	{
		// Without read access the files cannot be checked, so the read permission request comes
		// first.
		final boolean hasReadPermission = hasReadPermission();
		Log.v(TAG, "Has READ access to SDCARD:  " + (hasReadPermission ? "Yes" : "No"));
		if (hasReadPermission)
		{
			if (expansionFilesDelivered())
			{
				setLaunchState(LaunchState.Launch);
			}
			else
			{
				setLaunchState(LaunchState.Download);
			}
		}
		else
		{
			setLaunchState(LaunchState.RequestRead);
		}
	}

	private void onEnterLaunch(final LaunchState lastState)
	{
		launchGameActivity();
	}

	private void onEnterDownload(final LaunchState lastState)
	{
		// Shows the connecting status even when a write permission request follows.
		onDownloadStateChanged(ExpansionDownloader.STATE_CONNECTING);
		final boolean hasWritePermission = hasWritePermission();
		Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWritePermission ? "Yes" : "No"));
		if (hasWritePermission)
		{
			startDownload();
		}
		else
		{
			setLaunchState(LaunchState.RequestWrite);
		}
	}

	private void onEnterRequestRead(final LaunchState lastState)
	{
		// Re-checks first, so entering this state after a grant goes straight back to checking
		// files.
		if (hasReadPermission())
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else if (!requestReadPermission())
		{
			// Reached only when requestPermissionWithPrettyPlease returns false, which happens
			// below Android M.
			setLaunchState(LaunchState.Failed);
		}
	}

	private void onEnterRequestWrite(final LaunchState lastState)
	{
		// Once write access is present the files are checked again from the start rather than
		// downloading directly.
		if (hasWritePermission())
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else if (!requestWritePermission())
		{
			setLaunchState(LaunchState.Failed);
		}
	}

	private void onEnterFailed(final LaunchState lastState)
	{
		// Puts the failed status on the download views before finishing.
		onDownloadStateChanged(ExpansionDownloader.STATE_FAILED);
		finish();
	}

	private void onEnterExit(final LaunchState lastState)
	{
		m_LaunchState = LaunchState.CheckExpansionFiles;
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read shared preferences to determine which permissions we already asked for.
		m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);

		Log.i(TAG, "Checking for expansion files...");
		final boolean hasReadPermission = hasReadPermission();
		final boolean hasWritePermission = hasWritePermission();
		Log.v(TAG, "Has READ access to SDCARD:  " + (hasReadPermission ? "Yes" : "No"));
		Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWritePermission ? "Yes" : "No"));
		// Short-circuits: without read permission the files are not checked here, and
		// CheckExpansionFiles then routes to RequestRead.
		if (!hasReadPermission || // Do we have read access?
		    !expansionFilesDelivered() // Expansion files are missing?
		)
		{
			Log.i(TAG, "Expansion files not found.");
			// Window features must be requested before setContentView, which initializeDownloadUI
			// calls.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFormat(PixelFormat.RGBA_8888);
			// Setup UI.
			initializeDownloadUI();
			// Download expansion files.
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else
		{
			// Fast path: no download UI is built and the state machine never runs.
			Log.i(TAG, "Launching game...");
			// Expansion files are available for the current app version and reading external storage allowed.
			launchGameActivity();
		}
	}

	@Override
	protected void onDestroy()
	{
		// m_Downloader stays null unless a download was started.
		if (m_Downloader != null)
		{
			m_Downloader.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning from the settings screen restarts the checks; other resumes leave the state
		// alone.
		if (m_LaunchState == LaunchState.WaitForResume)
		{
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
	}

	/**
	 * Returns false for an empty array, as after an interrupted request, and true only when every
	 * entry is PERMISSION_GRANTED; {GRANTED, DENIED} gives false.
	 */
	public static boolean verifyPermissions(int[] grantResults)
	{
		boolean result = false;
		if (grantResults.length >= 1)
		{
			result = true;
			for (final int r : grantResults)
			{
				if (r != PackageManager.PERMISSION_GRANTED)
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results arriving in any other state are ignored.
		if (m_LaunchState == LaunchState.WaitForResponse)
		{
			if (requestCode == 100)
			{
				if (verifyPermissions(grantResults))
				{
					setLaunchState(LaunchState.CheckExpansionFiles);
				}
				else
				{
					// A denial re-enters RequestRead, which asks again through
					// requestPermissionWithPrettyPlease.
					setLaunchState(LaunchState.RequestRead);
				}
			}
			else if (requestCode == 101)
			{
				if (verifyPermissions(grantResults))
				{
					// A write grant continues in Download, which re-checks write access and starts
					// the transfer; a denial goes back through RequestWrite for another attempt.
					setLaunchState(LaunchState.Download);
				}
				else
				{
					setLaunchState(LaunchState.RequestWrite);
				}
			}
		}
	}

	void startDownload()
	{
		// 1 is IDLE, as listed in getDownloadStateName.
		onDownloadStateChanged(1); // IDLE
		m_RetryButton.setVisibility(View.VISIBLE);
		Log.i(TAG, "Starting download of expansion files.");
		m_Downloader = new ExpansionDownloader(this);
		m_Downloader.start();
	}

	/**
	 * Names are used only in log output; values outside 1 to 19, including the initial -1, log as
	 * UNKNOWN.
	 */
	String getDownloadStateName(int state)
	{
		switch(state)
		{
			case 1: return "IDLE";
			case 2: return "FETCHING_URL";
			case 3: return "CONNECTING";
			case 4: return "DOWNLOADING";
			case 5: return "COMPLETED";
			case 6: return "PAUSED_NETWORK_UNAVAILABLE";
			case 7: return "PAUSED_BY_REQUEST";
			case 8: return "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
			case 9: return "PAUSED_NEED_CELLULAR_PERMISSION";
			case 10: return "PAUSED_WIFI_DISABLED";
			case 11: return "PAUSED_NEED_WIFI";
			case 12: return "PAUSED_ROAMING";
			case 13: return "PAUSED_NETWORK_SETUP_FAILURE";
			case 14: return "PAUSED_SDCARD_UNAVAILABLE";
			case 15: return "FAILED_UNLICENSED";
			case 16: return "FAILED_FETCHING_URL";
			case 17: return "FAILED_SDCARD_FULL";
			case 18: return "FAILED_CANCELED";
			case 19: return "FAILED";
		}
		return "UNKNOWN";
	}

	@Override
	public void onDownloadStateChanged(final int newState)
	{
		// View updates happen on the main thread even when the call comes from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Repeated reports of the same state are dropped.
				if (m_State != newState)
				{
					Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \"" + getDownloadStateName(newState) + "\"");
					m_State = newState;
					m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
					boolean showDashboard = true;
					boolean showRetryDashboard = false;
					boolean indeterminate = true;
					boolean failed = false;
					switch (newState)
					{
						// Unlisted states keep the defaults: dashboard shown, no retry,
						// indeterminate progress.
						default:
							indeterminate = true;
							showDashboard = true;
							break;
						case 1: // IDLE
							indeterminate = true;
							break;
						case ExpansionDownloader.STATE_CONNECTING:
						case ExpansionDownloader.STATE_FETCHING_URL:
							showDashboard = false;
							indeterminate = true;
							break;
						case ExpansionDownloader.STATE_DOWNLOADING:
							showDashboard = true;
							indeterminate = false;
							break;
						case 14: // PAUSED_SDCARD_UNAVAILABLE
							indeterminate = false;
							// Keep update button and progress bar.
							break;
						// Cancel shows retry but keeps the regular progress bar, since failed
						// stays false.
						case ExpansionDownloader.STATE_FAILED_CANCELED:
							showDashboard = false;
							showRetryDashboard = true;
							indeterminate = false;
							failed = false;
							break;
						case ExpansionDownloader.STATE_FAILED:
						case ExpansionDownloader.STATE_FAILED_FETCHING_URL:
						case ExpansionDownloader.STATE_FAILED_UNLICENSED:
							showDashboard = false;
							showRetryDashboard = true;
							indeterminate = false;
							failed = true;
							// Show dashboard with retry button.
							break;
						case ExpansionDownloader.STATE_COMPLETED:
							// Completion launches the game and returns, skipping the visibility
							// updates below.
							launchGameActivity();
							return;
						case 9: // PAUSED_NEED_CELLULAR_PERMISSION
						case 8: // PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
							indeterminate = false;
							// Don't close download dialog.
							break;
						case 12: // PAUSED_ROAMING
							indeterminate = false;
							break;
						case 7: // PAUSED_BY_REQUEST
							indeterminate = false;
							break;
					}

					int newRetryDashboardVisibility =  showRetryDashboard ? View.VISIBLE : View.GONE;
					if (m_RetryDashboard.getVisibility() != newRetryDashboardVisibility)
					{
						m_RetryDashboard.setVisibility(newRetryDashboardVisibility);
					}

					// Dashboard visibility is the inverse of the retry dashboard; showDashboard
					// only decides whether Cancel is enabled.
					int newDashboardVisibility =  showRetryDashboard ? View.GONE : View.VISIBLE;
					if (m_Dashboard.getVisibility() != newDashboardVisibility)
					{
						m_Dashboard.setVisibility(newDashboardVisibility);
					}

					if (m_CancelButton.isEnabled() != showDashboard)
					{
						m_CancelButton.setEnabled(showDashboard);
					}

					// Exactly one progress bar is visible: the error bar for failed states,
					// otherwise the regular one.
					ProgressBar activeBar = m_ProgressBar;
					if (failed)
					{
						activeBar = m_ErrorProgressBar;
					}
					setProgressBarVisibility(m_ProgressBar, activeBar);
					setProgressBarVisibility(m_ErrorProgressBar, activeBar);
					m_ProgressBar.setIndeterminate(indeterminate);
					m_ErrorProgressBar.setIndeterminate(indeterminate);
				}
			}
		});
	}

	private void setProgressBarVisibility(final ProgressBar progressBar, final ProgressBar activeBar)
	{
		int newProgressVisibility = progressBar == activeBar ? View.VISIBLE : View.GONE;
		if (progressBar.getVisibility() != newProgressVisibility)
		{
			progressBar.setVisibility(newProgressVisibility);
		}
	}

	@Override
	public void onDownloadProgress(long overallTotal, long overallProgress)
	{
		// Byte counts are shifted right by 8 (divided by 256) so they fit the int range of
		// ProgressBar; a 1 GiB total gives a max of 4194304.
		m_ProgressBar.setMax((int) (overallTotal >> 8));
		m_ProgressBar.setProgress((int) (overallProgress >> 8));

		m_ErrorProgressBar.setMax((int) (overallTotal >> 8));
		m_ErrorProgressBar.setProgress((int) (overallProgress >> 8));
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	public IExpansionPolicy getExpansionPolicy()
	{
		// A new policy object is created on every call.
		return new GoogleExpansionPolicy(this);
	}
}
