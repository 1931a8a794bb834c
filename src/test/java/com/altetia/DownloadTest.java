/*
 * Robolectric tests of how TheGame checks its data file at launch and downloads it, with GL2JNILib
 * shadowed by ShadowGL2JNILib, whose recorded calls the tests read. Each test either writes
 * Assets.bin into the files folder before launch, or serves bytes from a local HttpServer and
 * presses Yes on the download question, then checks the dialogs, the written file and the engine
 * calls. tearDown is also called mid-test so a second launch starts clean.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtato.monsterTrouble.TheGame;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String NEEDTO = "The game needs to download 220 MB of data. Download now?";
	ActivityController<TheGame> controller;
	HttpServer server;
	/**
	 * Volatile because the server's thread sets it and the test thread joins it.
	 */
	volatile Thread waiter; // set on the server's thread

	// the game's data: a 4-byte little-endian header with the file's length, then its bytes
	static byte[] assets(int length, int header)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; ++i)
			data[i] = (byte) (i < 4 ? header >> (8 * i) : i);
		return(data);
	}

	static File filesDir()
	{
		return(RuntimeEnvironment.getApplication().getFilesDir());
	}

	GL2JNIActivity launch(byte[] assetsInFiles) throws IOException
	{
		// The shadow's lists are static, so without this they would carry calls over from earlier
		// tests.
		ShadowGL2JNILib.reset();
		if (assetsInFiles != null)
			Files.write(new File(filesDir(), "Assets.bin").toPath(), assetsInFiles);
		controller = Robolectric.buildActivity(TheGame.class).setup();
		// Runs what setup posted to the main looper, such as the download question.
		shadowOf(Looper.getMainLooper()).idle();
		return(controller.get());
	}

	static String message(AlertDialog dialog)
	{
		return(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	// answers Yes to the download question, with the download at a local server that serves data
	GL2JNIActivity download(byte[] data, boolean freeSpace) throws Exception
	{
		// Port 0 lets the system pick a free port, read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// a second thread waits for the download before it is sent
			waiter = new Thread(((GL2JNIActivity) controller.get()).m_downloader::WaitForCompletion);
			waiter.setDaemon(true);
			waiter.start();
			while (waiter.getState() != Thread.State.WAITING)
				Thread.onSpinWait();
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		GL2JNIActivity game = launch(null);
		game.configure(220, "http://127.0.0.1:" + server.getAddress().getPort() + "/MtAssets.bin");
		controller.windowFocusChanged(true);
		// Stats are registered before Yes is pressed, since the free-space check runs then;
		// without them the check fails, as downloadErrors expects.
		if (freeSpace)
			ShadowStatFs.registerStats(filesDir(), 100000, 100000, 100000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Polls up to 500 times 20 ms, idling the main looper so posted completion work runs; a
		// null downloader, as in the no-space case, ends the wait.
		for (int i = 0; i < 500 && game.m_downloader != null && !game.m_downloader.isComplete(); ++i)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return(game);
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void freshLaunchAsksToDownload() throws Exception
	{
		launch(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(NEEDTO, message(dialog));
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void downloadStartsTheGame() throws Exception
	{
		byte[] data = assets(100000, 100000);
		GL2JNIActivity game = download(data, true);
		File file = new File(filesDir(), "Assets.bin");
		assertTrue(Arrays.equals(data, Files.readAllBytes(file.toPath())));
		assertFalse(game.mProgressDialog.isShowing());
		// Offset 0 and length 100000 must match the served file; the later arguments are not
		// checked.
		assertTrue(ShadowGL2JNILib.calls.toString(), ShadowGL2JNILib.calls.stream().anyMatch(
			call -> call.startsWith("pathinfo " + filesDir() + " " + file + " 0 100000 ")));
		View content = game.findViewById(android.R.id.content);
		// The GL view has been laid out to fill the content area.
		assertTrue(game.mView.getWidth() > 0);
		assertEquals(content.getWidth(), game.mView.getWidth());
		assertEquals(content.getHeight(), game.mView.getHeight());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.m_sound_interface.track.getPlayState());
		// The waiter started in the server's handler must have been released once the download
		// completed.
		waiter.join(5000);
		assertFalse("WaitForCompletion still waits", waiter.isAlive());
	}

	@Test
	public void downloadErrors() throws Exception
	{
		// Without registered free space the download never starts, so the downloader stays null.
		assertNull(download(assets(100000, 100000), false).m_downloader);
		assertEquals("There is not enough free space for the 220 MB of game data.", message((AlertDialog) ShadowDialog.getLatestDialog()));
		tearDown();
		// A header of 100010 over 100000 bytes makes the downloaded data fail its check.
		download(assets(100000, 100010), true);
		assertEquals("The download failed. Please check your connection and try again.", message((AlertDialog) ShadowDialog.getLatestDialog()));
	}

	@Test
	public void launchWithAssetsStartsAtOnce() throws Exception
	{
		GL2JNIActivity game = launch(assets(5000, 5000));
		assertNotNull(game.mView);
		assertNull(ShadowDialog.getLatestDialog());
		tearDown();
		// A header of 4000 over 5000 bytes is rejected, so the game asks to download again.
		launch(assets(5000, 4000));
		assertEquals(NEEDTO, message((AlertDialog) ShadowDialog.getLatestDialog()));
	}

	@Test
	public void forceLanguageLeavesTheLanguageFile() throws Exception
	{
		launch(null).forcelanguage('f');
		// forcelanguage leaves the single byte it was given in the language file.
		assertTrue(Arrays.equals(new byte[] {'f'}, Files.readAllBytes(new File(filesDir(), "language").toPath())));
	}
}
