/*
 * Connects an OpenGL ES 2 surface to the native engine in GL2JNILib. Touches and accelerometer
 * readings arrive on the UI thread, are copied into plain values, and are passed through
 * queueEvent, so each engine call made here runs on the GL thread. The inner Renderer steps the
 * engine once per frame, then polls it for a link and a purchase flag, which request sends to the
 * activity's Handler. A step that returns false finishes the activity on the UI thread.
 */
package com.altetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView implements SensorEventListener {
	SoundInterface mSound;
	Handler mUrlHandler;
	Display mDisplay;
	SensorManager mSensorManager;
	Renderer mRenderer = new Renderer();
	byte[] mUrlBuffer = new byte[1024];
	/**
	 * The purchase flag seen on the previous frame, so a purchase request goes out only when the
	 * flag turns from false to true: two frames with it set send one request.
	 */
	boolean mBuying = false;

	public GL2JNIView(Context context, boolean translucent, int depth, int stencil, SoundInterface sound, Handler urlhandler, Display display)
	{
		super(context);
		mSound = sound;
		mUrlHandler = urlhandler;
		mDisplay = display;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		setEGLContextClientVersion(2);
		// A translucent surface needs 8-bit alpha and a translucent holder format; otherwise an
		// RGB565 config with no alpha is asked for.
		if (translucent)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		}
		else
			setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		// Starts the GL thread; GLSurfaceView accepts the client version and config chooser only
		// before this call.
		setRenderer(mRenderer);
	}

	@Override public void onPause()
	{
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override public void onResume()
	{
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	// the sound plays only while the window has focus
	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// onWindowFocusChanged reports only changes, so the focus held at attach time sets the
		// starting state.
		mSound.HasFocus(hasWindowFocus());
	}

	@Override public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		mSound.HasFocus(hasWindowFocus);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// the moved pointers, or the one that went down or up
		final int action = event.getActionMasked();
		int first = event.getActionIndex();
		int last = first + 1;
		// A move can update every pointer at once, so all of them are sent with the same action.
		if (action == MotionEvent.ACTION_MOVE)
		{
			first = 0;
			last = event.getPointerCount();
		}
		// Three floats per pointer (id, x, y), copied now because the MotionEvent is recycled
		// after dispatch and can't be read later on the GL thread; a three-finger move gives nine
		// floats.
		final float[] points = new float[(last - first) * 3];
		for (int i = first; i < last; ++i)
		{
			points[(i - first) * 3] = event.getPointerId(i);
			points[(i - first) * 3 + 1] = event.getX(i);
			points[(i - first) * 3 + 2] = event.getY(i);
		}
		queueEvent(new Runnable() {
			public void run() {
				for (int i = 0; i < points.length; i += 3)
					GL2JNILib.touchevent(action, (int) points[i], points[i + 1], points[i + 2]);
			}
		});
		return(true);
	}

	public void onSensorChanged(SensorEvent event)
	{
		// turning the device's axes into the screen's
		float x = event.values[0];
		float y = event.values[1];
		// Rotation 0 keeps the raw axes; at ROTATION_90 a reading of (1, 2, 3) becomes x = -2, y =
		// 1, z = 3.
		switch (mDisplay.getRotation())
		{
		case Surface.ROTATION_90:
			x = -event.values[1]; y = event.values[0]; break;
		case Surface.ROTATION_180:
			x = -event.values[0]; y = -event.values[1]; break;
		case Surface.ROTATION_270:
			x = event.values[1]; y = -event.values[0]; break;
		}
		final float ax = x, ay = y, az = event.values[2];
		queueEvent(new Runnable() {
			public void run() {
				GL2JNILib.accelevent(ax, ay, az);
			}
		});
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// hands a request to the activity's url handler
	void request(int cause, String urlname)
	{
		// Cause 0 carries a link under key a; cause 1 is the purchase and carries null. Called on
		// the GL thread, it only posts, so the handler's thread does the work.
		Bundle b = new Bundle();
		b.putString("a", urlname);
		b.putInt("fun", cause);
		Message msg = mUrlHandler.obtainMessage();
		msg.setData(b);
		mUrlHandler.sendMessage(msg);
	}

	class Renderer implements GLSurfaceView.Renderer {
		boolean mCreated = false;
		long mLastTime;

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// a context made again has lost the engine's GL objects
			if (mCreated)
				GL2JNILib.oncontextloss();
			mCreated = true;
			mLastTime = SystemClock.elapsedRealtimeNanos();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			GL2JNILib.init(width, height);
		}

		public void onDrawFrame(GL10 gl)
		{
			long now = SystemClock.elapsedRealtimeNanos();
			// Nanoseconds divided by 1000 give microseconds: a 16 ms frame passes 16000.
			boolean running = GL2JNILib.step((now - mLastTime) / 1000);
			mLastTime = now;

			// the engine's requests: a link or a movie to open, and the purchase
			int length = GL2JNILib.geturl(mUrlBuffer, mUrlBuffer.length);
			// Zero means no request this frame; the bytes are decoded with the platform's default
			// charset.
			if (length > 0)
				request(0, new String(mUrlBuffer, 0, length));
			boolean buying = GL2JNILib.getbuying();
			if ((buying) && (mBuying == false))
				request(1, null);
			mBuying = buying;
			// finish must run on the UI thread, so it is posted there from the GL thread.
			if (running == false)
			{
				// the engine has ended the game
				post(new Runnable() {
					public void run() {
						((Activity) getContext()).finish();
					}
				});
			}
		}
	}
}
