/*
 * Stand-in for the game's native engine (the MonsterTrouble library), which is not rebuilt here:
 * a Robolectric shadow of GL2JNILib that keeps what the activity hands the engine, so that a test
 * or a run can read it. It has no renderer, game or menu: back ends its game, its sound is a plain
 * tone, and it asks for a link or the purchase only when a test or a run puts one in links or
 * sets buying.
 */
package com.altetia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GL2JNILib.class)
public class ShadowGL2JNILib {
	// each call the engine was handed, with its arguments, in order
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	// the links the engine is to request, handed out once each
	public static final Queue<String> links = new ConcurrentLinkedQueue<String>();
	public static volatile boolean buying = false;
	public static volatile int frames = 0;
	public static volatile long mixed = 0;
	static volatile boolean backSignalled = false;
	static long sample = 0;

	public static void reset()
	{
		calls.clear();
		links.clear();
		buying = false;
		frames = 0;
		mixed = 0;
		backSignalled = false;
	}

	static void keep(Object... call)
	{
		StringBuilder line = new StringBuilder();
		for (Object arg : call)
			line.append(line.length() == 0 ? "" : " ").append(arg);
		calls.add(line.toString());
	}

	@Implementation protected static void init(int width, int height) { keep("init", width, height); }

	@Implementation protected static boolean step(long ElapsedMicroSeconds)
	{
		frames++;
		keep("step", ElapsedMicroSeconds);
		return(backSignalled == false);
	}

	@Implementation protected static void mixaudio(short[] buffer, int buffer_size)
	{
		// a 440 Hz tone on both channels of the 22050 Hz stereo track
		for (int i = 0; i + 1 < buffer_size; i += 2)
			buffer[i] = buffer[i + 1] = (short) (4000 * Math.sin(2 * Math.PI * 440 * sample++ / 22050));
		mixed += buffer_size;
	}

	@Implementation protected static void touchevent(int movement_type, int id, float xPosition, float yPosition) { keep("touchevent", movement_type, id, xPosition, yPosition); }

	@Implementation protected static void signalbackspace()
	{
		backSignalled = true;
		keep("signalbackspace");
	}

	@Implementation protected static void accelevent(float x, float y, float z) { keep("accelevent", x, y, z); }

	@Implementation protected static void pathinfo(String WritablePath, String ApkFilePath, long ResOffset, long ResFilelen, boolean _smallphone_f, String _android_device_ID_code)
	{
		keep("pathinfo", WritablePath, ApkFilePath, ResOffset, ResFilelen, _smallphone_f, _android_device_ID_code);
	}

	@Implementation protected static void move2bkgr() { keep("move2bkgr"); }
	@Implementation protected static void move2fore() { keep("move2fore"); }
	@Implementation protected static void ondestroy() { keep("ondestroy"); }
	@Implementation protected static void onmoviefinish() { keep("onmoviefinish"); }
	@Implementation protected static void oncontextloss() { keep("oncontextloss"); }
	@Implementation protected static void setbought(boolean flag) { keep("setbought", flag); }

	@Implementation protected static int geturl(byte[] buffer, int count)
	{
		String link = links.poll();
		if (link == null)
			return(0);
		byte[] bytes = link.getBytes(StandardCharsets.UTF_8);
		int length = Math.min(bytes.length, count);
		System.arraycopy(bytes, 0, buffer, 0, length);
		return(length);
	}

	@Implementation protected static boolean getbuying() { return(buying); }

	@Implementation protected static void resetbuying()
	{
		buying = false;
		keep("resetbuying");
	}
}
