package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.evtato.monsterTrouble.TheGame;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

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
		shadowOf(sensors()).addSensor(accelerometer);
		controller = Robolectric.buildActivity(TheGame.class).setup();
		game = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close()
	{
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
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		renderer.onDrawFrame(null);
		assertTrue(ShadowGL2JNILib.calls.contains("init 480 320"));
		assertTrue(ShadowGL2JNILib.calls.contains("step 16000"));
		assertFalse(ShadowGL2JNILib.calls.contains("oncontextloss"));
		renderer.onSurfaceCreated(null, null);
		assertTrue(ShadowGL2JNILib.calls.contains("oncontextloss"));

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
		awaitCall("touchevent 0 0 10.0 20.0");
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
		awaitCall("accelevent 1.0 2.0 3.0");
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
		awaitCall("accelevent -2.0 1.0 3.0");
	}

	@Test
	public void lifecycle()
	{
		assertTrue(shadowOf(sensors()).hasListener(game.mView));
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
		for (int i = 0; i < 250 && ShadowGL2JNILib.mixed == 0; ++i)
			Thread.sleep(20);
		assertTrue(ShadowGL2JNILib.mixed > 0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.m_sound_interface.track.getPlayState());
		controller.pause();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, game.m_sound_interface.track.getPlayState());
	}
}
