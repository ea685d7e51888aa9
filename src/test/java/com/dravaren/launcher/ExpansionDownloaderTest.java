package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderTest
{
	/**
	 * Created before each test and stopped after it; port 0 lets the system pick a free port,
	 * which getExpansionFileURL reads back.
	 */
	private HttpServer m_Server;

	/** A store that lists files on the test's server, and a client that records what it hears. */
	private class Store implements IDownloaderClient, IExpansionPolicy
	{
		final int m_Access;
		final String[] m_Paths;
		final long[] m_Sizes;
		final List<Integer> m_States = new ArrayList<Integer>();
		/**
		 * Both stay -1 until the first onDownloadProgress call.
		 */
		long m_Total = -1;
		long m_Done = -1;
		/** What the client does when the first bytes arrive. */
		Runnable m_OnProgress = null;
		/**
		 * A Thread can be started only once, so each run needs a new Store.
		 */
		final ExpansionDownloader m_Downloader = new ExpansionDownloader(this);

		Store(int access, String[] paths, long[] sizes)
		{
			m_Access = access;
			m_Paths = paths;
			m_Sizes = sizes;
		}

		/**
		 * The join, capped at 10 seconds, also makes the states recorded on the downloader thread
		 * visible here; the list is never empty because run reports FETCHING_URL first.
		 */
		int run() throws InterruptedException
		{
			m_Downloader.start();
			m_Downloader.join(10000);
			return m_States.get(m_States.size() - 1);
		}

		@Override public void onDownloadStateChanged(int newState) { m_States.add(newState); }

		@Override
		public void onDownloadProgress(long overallTotal, long overallProgress)
		{
			m_Total = overallTotal;
			m_Done = overallProgress;
			// Runs on the downloader thread, so Thread.currentThread() inside the hook is the
			// downloader itself.
			if (m_OnProgress != null)
			{
				m_OnProgress.run();
			}
		}

		@Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
		@Override public IExpansionPolicy getExpansionPolicy() { return this; }
		@Override public int checkAccess() { return m_Access; }
		@Override public int getExpansionFileCount() { return m_Paths.length; }
		/**
		 * A path with no context, such as "gone", gets the server's 404, which the downloader logs
		 * and then ends in FAILED.
		 */
		@Override public String getExpansionFileURL(int index) { return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/" + m_Paths[index]; }
		@Override public String getExpansionFileName(int index) { return m_Paths[index] + ".obb"; }
		@Override public long getExpansionFileSize(int index) { return m_Sizes[index]; }
	}

	/**
	 * The same array is sent on every request, with its length as Content-Length.
	 */
	private void serve(String path, int size)
	{
		final byte[] body = new byte[size];
		m_Server.createContext("/" + path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static File obbFile(String name)
	{
		return new File(ExpansionDownloader.getSaveFilePath(RuntimeEnvironment.getApplication()), name);
	}

	@Before
	public void startServer() throws Exception
	{
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("main", 20000);
		serve("patch", 3000);
		m_Server.start();
	}

	@After
	public void stopServer()
	{
		m_Server.stop(0);
	}

	@Test
	public void fetchesEveryFileIntoTheObbFolderAndCompletes() throws Exception
	{
		// Neither file is in place beforehand, so the total is 20000 + 3000 = 23000 and every byte
		// is counted as it arrives.
		final Store store = new Store(IExpansionPolicy.LICENSED, new String[] {"main", "patch"}, new long[] {20000, 3000});
		assertEquals(ExpansionDownloader.STATE_COMPLETED, store.run());
		assertTrue(store.m_States.contains(ExpansionDownloader.STATE_DOWNLOADING));
		assertEquals(20000, obbFile("main.obb").length());
		assertEquals(3000, obbFile("patch.obb").length());
		assertEquals(23000, store.m_Total);
		assertEquals(23000, store.m_Done);
	}

	@Test
	public void missingOrWrongSizedFileEndsInFailed() throws Exception
	{
		assertEquals(ExpansionDownloader.STATE_FAILED, new Store(IExpansionPolicy.LICENSED, new String[] {"gone"}, new long[] {10}).run());
		assertFalse(obbFile("gone.obb").exists());
		// The server sends 3000 bytes against an expected 2999, so the size check deletes the
		// written file.
		assertEquals(ExpansionDownloader.STATE_FAILED, new Store(IExpansionPolicy.LICENSED, new String[] {"patch"}, new long[] {2999}).run());
		assertFalse(obbFile("patch.obb").exists());
	}

	@Test
	public void abortEndsInFailedCanceledAndInterruptJustStops() throws Exception
	{
		final Store aborted = new Store(IExpansionPolicy.LICENSED, new String[] {"main"}, new long[] {20000});
		// The flag is read at the next read, so the loop stops before all 20000 bytes are written
		// and the partial file is deleted.
		aborted.m_OnProgress = aborted.m_Downloader::requestAbortDownload;
		assertEquals(ExpansionDownloader.STATE_FAILED_CANCELED, aborted.run());
		assertTrue(aborted.m_Done < 20000);
		assertFalse(obbFile("main.obb").exists());

		final Store interrupted = new Store(IExpansionPolicy.LICENSED, new String[] {"main"}, new long[] {20000});
		// An interrupt deletes the file and ends run without a further state, leaving DOWNLOADING
		// as the last one.
		interrupted.m_OnProgress = () -> Thread.currentThread().interrupt();
		assertEquals(ExpansionDownloader.STATE_DOWNLOADING, interrupted.run());
		assertFalse(obbFile("main.obb").exists());
	}

	@Test
	public void storeRefusalsEndInTheirOwnFailedStates() throws Exception
	{
		// run returns before the file count is asked for, so empty arrays are enough.
		assertEquals(ExpansionDownloader.STATE_FAILED_UNLICENSED, new Store(IExpansionPolicy.NOT_LICENSED, new String[0], new long[0]).run());
		assertEquals(ExpansionDownloader.STATE_FAILED_FETCHING_URL, new Store(IExpansionPolicy.NO_RESPONSE, new String[0], new long[0]).run());
	}
}
