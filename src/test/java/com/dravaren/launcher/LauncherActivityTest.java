/*
 * Drives LauncherActivity under Robolectric through its permission prompts, its handover to the
 * game activity and its download screen. Permissions are granted on the shadow application,
 * prompts are answered through Device.answerPermissionPrompt, and the main looper is idled by hand
 * so that work posted from the downloader thread reaches the views.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final Application m_App = RuntimeEnvironment.getApplication();

	/**
	 * setLength gives the file an exact size without writing any content.
	 */
	private void putMainFile(long size) throws Exception
	{
		final File dir = new File(ExpansionDownloader.getSaveFilePath(m_App));
		dir.mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, "main.1.com.dravaren.launcher.obb"), "rw"))
		{
			file.setLength(size);
		}
	}

	/**
	 * Polls at most 100 times, 50 ms apart (about 5 seconds), idling the main looper each time;
	 * the final assert fails the test on a timeout.
	 */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void assertGameStarted(LauncherActivity launcher)
	{
		// getNextStartedActivity returns null if nothing was started, which makes this line throw
		// and the test fail.
		assertEquals("com.dravaren.game.GameActivity", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	private static void assertUnlicensedScreen(LauncherActivity launcher) throws InterruptedException
	{
		// The retry row is the wait condition, because the downloader thread reaches this screen
		// only after some delay.
		idleUntil(() -> Device.isShown(launcher, R.id.retry_buttons));
		assertEquals(launcher.getString(R.string.state_failed_unlicensed), ((TextView)launcher.findViewById(R.id.status_text)).getText().toString());
		assertTrue(Device.isShown(launcher, R.id.error_progress_bar));
		assertFalse(Device.isShown(launcher, R.id.progress_bar));
		assertFalse(Device.isShown(launcher, R.id.pause_cancel_buttons));
	}

	@Test
	public void straightLaunchStartsTheGameAndSkipsThePatchEntryOfSizeZero() throws Exception
	{
		// Only READ is held, and a 1024-byte main file is present; the test expects a handover
		// with no download screen inflated.
		shadowOf(m_App).grantPermissions(READ);
		putMainFile(1024);
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertGameStarted(launcher);
		assertNull(launcher.findViewById(R.id.status_text));
	}

	@Test
	public void missingFileWithPermissionsHeldEndsUnlicensedAndRetryStartsANewDownloader() throws Exception
	{
		// Holding WRITE as well means the test expects no prompt at all before the download
		// starts.
		shadowOf(m_App).grantPermissions(READ, WRITE);
		// A file of another size counts as missing.
		putMainFile(1000);
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
		assertUnlicensedScreen(launcher);

		launcher.findViewById(R.id.retry_download_button).performClick();
		// ShadowLog keeps every line logged during the test, so a count of two FETCHING_URL
		// transitions shows that a second downloader has started since the retry.
		idleUntil(() -> ShadowLog.getLogsForTag("SparkLauncher").stream()
				.filter(item -> item.msg.endsWith("-> \"FETCHING_URL\"")).count() == 2);
		assertUnlicensedScreen(launcher);
	}

	@Test
	public void downloadScreenIsFullScreenAndFollowsEachState()
	{
		shadowOf(m_App).grantPermissions(READ, WRITE);
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(launcher.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// The client callbacks are called directly on the main thread here, so no looper idling is
		// needed.
		launcher.onDownloadStateChanged(ExpansionDownloader.STATE_DOWNLOADING);
		launcher.onDownloadProgress(25600, 12800);
		final ProgressBar bar = launcher.findViewById(R.id.progress_bar);
		assertEquals(launcher.getString(R.string.state_downloading), ((TextView)launcher.findViewById(R.id.status_text)).getText().toString());
		assertTrue(Device.isShown(launcher, R.id.pause_cancel_buttons));
		assertTrue(launcher.findViewById(R.id.cancel_download_button).isEnabled());
		assertFalse(bar.isIndeterminate());
		// 12800 of 25600 gives 50 percent, whatever maximum the bar uses.
		assertEquals(50, bar.getProgress() * 100 / bar.getMax());

		// Canceled is no failure: the retry row with the normal bar.
		launcher.onDownloadStateChanged(ExpansionDownloader.STATE_FAILED_CANCELED);
		assertTrue(Device.isShown(launcher, R.id.retry_buttons));
		assertFalse(Device.isShown(launcher, R.id.pause_cancel_buttons));
		assertTrue(Device.isShown(launcher, R.id.progress_bar));
		assertFalse(Device.isShown(launcher, R.id.error_progress_bar));
	}

	@Test
	public void deniedReadShowsRationaleThenSettingsAndResumeChecksAgain() throws Exception
	{
		final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		final LauncherActivity launcher = controller.get();
		// Request code 100 is expected for the READ prompt and 101 for the WRITE prompt, as
		// asserted further down.
		assertEquals(100, shadowOf(launcher).getLastRequestedPermission().requestCode);
		// A rationale flag of true marks a denial without "don't ask again", which should bring up
		// the retry rationale.
		shadowOf(m_App.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		Device.answerPermissionPrompt(launcher, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.permission_retry_rationale), shadowOf(dialog).getMessage().toString());

		// Retry asks again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(READ, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// A later denial, with "don't ask again" ticked, offers the settings.
		shadowOf(m_App.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
		Device.answerPermissionPrompt(launcher, false);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.permission_settings_rationale), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.dravaren.launcher", settings.getDataString());

		// Allowed in the settings: coming back checks again, finds no file and asks for write.
		shadowOf(m_App).grantPermissions(READ);
		// Going through pause and resume should make the activity check again; with READ now held
		// and no file present, it asks for WRITE.
		controller.pause().resume();
		assertEquals(101, shadowOf(launcher).getLastRequestedPermission().requestCode);
		Device.answerPermissionPrompt(launcher, true);
		assertUnlicensedScreen(launcher);
	}

	@Test
	public void rationaleCancelOrBackExits()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// This rationale flag stays set for the rest of the test, so the second launch below shows
		// its dialog straight away.
		shadowOf(m_App.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		Device.answerPermissionPrompt(launcher, false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());

		// Started again after that denial, it explains at once; back leaves too.
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// cancel() behaves as the back key does on the dialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}
