package com.altetia;

/**
 * Static entry points into the native engine. Its library must be loaded before any of these is
 * called.
 */
public class GL2JNILib {
    public static native void init(int width, int height);
    /**
     * Elapsed time is passed in microseconds.
     */
    public static native boolean step(long ElapsedMicroSeconds);
	public static native void mixaudio(short[] buffer, int buffer_size);
	public static native void touchevent(int movement_type, int id, float xPosition, float yPosition);
	public static native void signalbackspace();
	public static native void accelevent(float x, float y, float z);
	public static native void pathinfo(String WritablePath, String ApkFilePath, long ResOffset, long ResFilelen, boolean _smallphone_f, String _android_device_ID_code);
	public static native void move2bkgr();
	public static native void move2fore();
	public static native void ondestroy();
	public static native void onmoviefinish();
	public static native int geturl(byte[] buffer, int count); // return the url of the link to open
	public static native void oncontextloss();  //  notify the engine that loss of context has happened
	public static native void setbought(boolean flag); // signals if the app has been bought yet
	public static native boolean getbuying(); // checks the app want to buy itself
	/**
	 * Clears the engine's buying request once the purchase activity returns.
	 */
	public static native void resetbuying();
}
