package com.dravaren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: plays the device's part for LauncherActivity under Robolectric. The files
 * that -Dobb names (comma separated) are put into the OBB folder first, as the store would have
 * delivered them. Every permission prompt is answered as a user tapping Allow would.
 */
@RunWith(RobolectricTestRunner.class)
public class Device
{
	@Test
	public void start() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final File obbDir = new File(ExpansionDownloader.getSaveFilePath(app));
		obbDir.mkdirs();
		for (String name : System.getProperty("obb", "").split(","))
		{
			if (!name.isEmpty())
			{
				Files.copy(new File(name).toPath(), new File(obbDir, new File(name).getName()).toPath());
			}
		}

		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Settled once it has handed over or shows the retry row; 30 seconds at most.
		for (int i = 0; i < 300 && !launcher.isFinishing() && !isShown(launcher, R.id.retry_buttons); ++i)
		{
			answerPermissionPrompt(launcher, true);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.tag.startsWith("Spark"))
			{
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		final Intent next = shadowOf(launcher).getNextStartedActivity();
		if (launcher.isFinishing() && next != null)
		{
			System.out.println("Handed over to " + next.getComponent().getClassName());
		}
		else
		{
			System.out.println("Screen: \"" + ((TextView)launcher.findViewById(R.id.status_text)).getText() + "\", "
					+ (isShown(launcher, R.id.retry_buttons) ? "retry row" : "pause/cancel row") + " shown"
					+ (isShown(launcher, R.id.error_progress_bar) ? ", red error bar" : ""));
		}
	}

	/**
	 * Answers the pending permission prompt, if any, as the system does once the user has tapped.
	 *
	 * @return True if a prompt was pending.
	 */
	static boolean answerPermissionPrompt(Activity activity, boolean allow)
	{
		final ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
		if (prompt == null)
		{
			return false;
		}
		final String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		final int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow)
		{
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return true;
	}

	static boolean isShown(LauncherActivity launcher, int id)
	{
		final View view = launcher.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
