/*
 * Tests GL2JNIView and the activity's answers to engine requests, with TheGame launched over a
 * valid 5000-byte Assets.bin and an accelerometer added before setup so onResume can register for
 * it. Renderer callbacks are called straight from the test thread, so their engine calls show up
 * at once in ShadowGL2JNILib.calls; touch and sensor input go through queueEvent to the real GL
 * thread, so awaitCall polls for them. Idling the main looper runs what the renderer and request
 * posted there.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.evtato.ameba.EvtatoAppForAmebaActivity;
import com.evtato.monsterTrouble.TheGame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

// TheGame launched with valid data in its files folder; the tests call the view's renderer as the GL thread would
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	ActivityController<TheGame> controller;
	GL2JNIActivity game;
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void launch() throws Exception
	{
		ShadowGL2JNILib.reset();
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Assets.bin").toPath(), DownloadTest.assets(5000, 5000));
		// Added before setup, since onResume looks up the default accelerometer.
		shadowOf(sensors()).addSensor(accelerometer);
		controller = Robolectric.buildActivity(TheGame.class).setup();
		game = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close()
	{
		// lifecycle destroys the activity itself, and purchase closes and relaunches, so destroy
		// runs only once per activity.
		if (game.isDestroyed() == false)
			controller.pause().stop().destroy();
	}

	static SensorManager sensors()
	{
		return((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	// waits for the GL thread to hand the engine a call
	static void awaitCall(String call) throws InterruptedException
	{
		// Up to 250 tries of 20 ms, about 5 s; the failure message lists every call seen.
		for (int i = 0; i < 250 && !ShadowGL2JNILib.calls.contains(call); ++i)
			Thread.sleep(20);
		assertTrue(ShadowGL2JNILib.calls.toString(), ShadowGL2JNILib.calls.contains(call));
	}

	@Test
	public void frames()
	{
		GL2JNIView.Renderer renderer = game.mView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 320);
		// The shadow clock moves elapsedRealtimeNanos, so the next frame steps by exactly 16000
		// microseconds.
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		renderer.onDrawFrame(null);
		assertTrue(ShadowGL2JNILib.calls.contains("init 480 320"));
		assertTrue(ShadowGL2JNILib.calls.contains("step 16000"));
		assertFalse(ShadowGL2JNILib.calls.contains("oncontextloss"));
		// A second creation is taken as a lost context.
		renderer.onSurfaceCreated(null, null);
		assertTrue(ShadowGL2JNILib.calls.contains("oncontextloss"));

		// Back alone does not finish the activity; the next step returns false, and the finish
		// that onDrawFrame posts runs when the looper idles.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(game.isFinishing());
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void input() throws Exception
	{
		game.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// Action 0 is ACTION_DOWN, and the single pointer has id 0.
		awaitCall("touchevent 0 0 10.0 20.0");
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
		awaitCall("accelevent 1.0 2.0 3.0");
		// At 90 degrees the same reading (1, 2, 3) maps to x = -2, y = 1.
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
		awaitCall("accelevent -2.0 1.0 3.0");
	}

	@Test
	public void lifecycle()
	{
		assertTrue(shadowOf(sensors()).hasListener(game.mView));
		// Pausing tells the engine it is in the background and removes the sensor listener;
		// resuming undoes both.
		controller.pause();
		assertTrue(ShadowGL2JNILib.calls.contains("move2bkgr"));
		assertFalse(shadowOf(sensors()).hasListener(game.mView));
		ShadowGL2JNILib.calls.clear();
		controller.resume();
		assertTrue(ShadowGL2JNILib.calls.contains("move2fore"));
		assertTrue(shadowOf(sensors()).hasListener(game.mView));
		controller.pause().stop().destroy();
		assertTrue(ShadowGL2JNILib.calls.contains("ondestroy"));
	}

	@Test
	public void sound() throws Exception
	{
		controller.windowFocusChanged(true);
		// Waits up to 5 s for the shadow's mixaudio to be asked for samples.
		for (int i = 0; i < 250 && ShadowGL2JNILib.mixed == 0; ++i)
			Thread.sleep(20);
		assertTrue(ShadowGL2JNILib.mixed > 0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.m_sound_interface.track.getPlayState());
		controller.pause();
		// Pausing leaves the track stopped, not merely paused.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, game.m_sound_interface.track.getPlayState());
	}

	@Test
	public void link()
	{
		ShadowGL2JNILib.links.add("http://example.com/news");
		// geturl hands the queued link to this frame, which sends request 0; the activity then
		// opens it with an ACTION_VIEW intent.
		game.mView.mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test
	public void movie() throws Exception
	{
		File movie = new File(game.getFilesDir(), "hog.mp4");
		// The number before the file name matches the 500 ms the clock must advance before a touch
		// skips the movie.
		ShadowGL2JNILib.links.add("movie:500/hog.mp4");
		game.mView.mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		// The movie is copied from the raw resource into the files folder and played from there,
		// with the GL view hidden.
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/res/raw/hog")), Files.readAllBytes(movie.toPath())));
		assertEquals(movie.getPath(), shadowOf(game.mVideoView).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(game.mVideoView).getCurrentVideoState());
		assertEquals(View.VISIBLE, game.mVideoView.getVisibility());
		assertEquals(View.INVISIBLE, game.mView.getVisibility());

		// a touch skips the movie only after its delay
		game.mVideoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertEquals(View.INVISIBLE, game.mView.getVisibility());
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		game.mVideoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertEquals(View.VISIBLE, game.mView.getVisibility());
		// Skipping removes the video view and tells the engine the movie is over.
		assertEquals(null, game.mVideoView.getParent());
		assertTrue(ShadowGL2JNILib.calls.contains("onmoviefinish"));

		ShadowGL2JNILib.calls.clear();
		// A name with no movie behind it still ends with onmoviefinish and the GL view shown.
		ShadowGL2JNILib.links.add("movie:500/none.mp4");
		game.mView.mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowGL2JNILib.calls.contains("onmoviefinish"));
		assertEquals(View.VISIBLE, game.mView.getVisibility());
	}

	@Test
	public void purchase() throws Exception
	{
		File auth = new File(game.getFilesDir(), "auth");
		ShadowGL2JNILib.buying = true;
		game.mView.mRenderer.onDrawFrame(null);
		// Two frames with the flag set send only one purchase request, since GL2JNIView reacts
		// only to the flag's rise.
		game.mView.mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		// The purchase activity is started for a result under request code 10.
		assertEquals(10, request.requestCode);
		assertEquals(EvtatoAppForAmebaActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(null, shadowOf(game).getNextStartedActivityForResult());

		// the billing stand-in's answer
		Activity billing = Robolectric.buildActivity(EvtatoAppForAmebaActivity.class, request.intent).setup().get();
		// A cancelled result clears the engine's purchase flag and writes no auth file.
		shadowOf(game).receiveResult(request.intent, shadowOf(billing).getResultCode(), null);
		assertFalse(auth.exists());
		assertFalse(ShadowGL2JNILib.buying);
		assertTrue(ShadowGL2JNILib.calls.contains("resetbuying"));
		assertFalse(ShadowGL2JNILib.calls.contains("setbought true"));

		// a paid answer, the test's own
		shadowOf(game).receiveResult(request.intent, 1, null);
		assertTrue(auth.exists());
		assertTrue(ShadowGL2JNILib.calls.contains("setbought true"));
		close();
		// Relaunching resets the recorded calls, so setbought here comes from the new launch
		// reading auth.
		launch();
		assertTrue(ShadowGL2JNILib.calls.contains("setbought true"));
	}
}
