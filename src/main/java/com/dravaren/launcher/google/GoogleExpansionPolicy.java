package com.dravaren.launcher.google;

import android.content.Context;

import com.dravaren.launcher.IExpansionPolicy;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On Google Play the expansion files' addresses, names and sizes come only in a licensed answer of
 * Google Play's licensing service.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy
{
	/** Application context. */
	private final Context m_Context;
	/** Keeps the files of the last licensed answer. */
	private final APKExpansionPolicy m_Policy = new APKExpansionPolicy();

	/**
	 * Constructor.
	 *
	 * @param context Application context.
	 */
	public GoogleExpansionPolicy(Context context)
	{
		m_Context = context;
	}

	@Override
	public int checkAccess()
	{
		final AtomicInteger result = new AtomicInteger(NO_RESPONSE);
		final CountDownLatch answered = new CountDownLatch(1);
		new LicenseChecker(m_Context, m_Policy).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason)
			{
				result.set(LICENSED);
				answered.countDown();
			}

			@Override
			public void dontAllow(int reason)
			{
				result.set(NOT_LICENSED);
				answered.countDown();
			}

			@Override
			public void applicationError(int errorCode)
			{
				answered.countDown();
			}
		});
		try
		{
			answered.await();
		}
		catch (InterruptedException e)
		{
			// The downloader checks its interrupt flag after the answer.
			Thread.currentThread().interrupt();
		}
		return result.get();
	}

	@Override
	public int getExpansionFileCount()
	{
		return m_Policy.getExpansionURLCount();
	}

	@Override
	public String getExpansionFileURL(int index)
	{
		return m_Policy.getExpansionURL(index);
	}

	@Override
	public String getExpansionFileName(int index)
	{
		return m_Policy.getExpansionFileName(index);
	}

	@Override
	public long getExpansionFileSize(int index)
	{
		return m_Policy.getExpansionFileSize(index);
	}
}
