/*
 * Launches a native OpenGL game once its packed asset file exists and is valid, and otherwise asks
 * the user to download that file first. onCreate looks for the assets and calls GameStart at once
 * if they are found. If they are missing, dialog 1 leads to onClick, which picks a storage
 * location with enough room and runs AssetsDownloader; the downloader's result comes back through
 * SetTheHogCopyResult. GameStart passes paths to the native library and builds the sound interface
 * and GL view, and from then on lifecycle events are forwarded to native code. A Handler lets the
 * view ask for URLs, movies or a purchase screen, and movies play in a VideoView laid over the GL
 * view.
 */
package com.altetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GL2JNIActivity extends Activity implements DialogInterface.OnClickListener {
    Context mContext;
    RelativeLayout mFrame = null;
    GL2JNIView mView = null;
    ProgressDialog mProgressDialog = null;
    SoundInterface m_sound_interface = null; 
    String mApkFilePath = null;
    String mWritablePath = null;
    long mResOffset = 0;
    long mResFilelen = 0;
    AssetsDownloader m_downloader = null;
    /**
     * Starts true, so GameStart does not resume native code if it runs before the first onResume;
     * onResume clears it.
     */
    boolean m_paused = true;
    /**
     * While true, mView and m_sound_interface do not exist yet, so the lifecycle callbacks skip
     * every call on them and on native code.
     */
    boolean m_downloading = false;
    AlertDialog m_download_start = null;
    String mExtMediaFilePath = null;
    /**
     * Size of the asset package in megabytes; it appears in dialogs 1 and 2 and drives the
     * free-space check in onClick.
     */
    int mMediaPackageSize = 1;
    String mUrlName = null;
    MyVideoPlayer mVideoView = null;
    /**
     * Uptime in milliseconds before which a touch will not skip the current movie.
     */
    long mSkipTime = 0;
    boolean _playing_a_movie = false;
    /**
     * Threshold in inches for the display width; below it, SetPathInfo reports a small phone.
     */
    float mPhoneSizeTh = 5.0f;
	
	// creating the interthread line of communications
	// of the activity
    final Handler mUrlHandler = new Handler() {
	    @Override
			public void handleMessage(Message msg) {
			Bundle b = msg.peekData();
			String urlname = b.getString("a");
			int cause = b.getInt("fun");
			if (cause == 0) {
				if (urlname.startsWith("movie", 0))
				{
					// this is a movie request
					PlayMovie(urlname);
				} else {
					// open a web browser
					Uri uri = Uri.parse(urlname);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			} else if (cause == 1) {
				//recurring purchase req
				Intent intent = new Intent();
				intent.setClassName(mContext, "com.evtato.ameba.EvtatoAppForAmebaActivity");
				startActivityForResult(intent,10);
            }
		}
    };
	
	
	/**
	 * Only request code 10, the purchase screen, is handled. Result code 1 stores the auth marker
	 * file and tells native code the app is bought, and the native buying state is reset whatever
	 * the result.
	 */
	@Override public void onActivityResult(int requestcode, 
										   int resultcode, 
										   Intent message)
	{
		if (requestcode == 10) {
			// this is the result from the recurring auth call
			if (resultcode == 1) {
				setauthorised();
				GL2JNILib.setbought(true);
			}
			GL2JNILib.resetbuying();
		}
	}
	

	
	// override this from the derived class to provide
	// the interface of the downloader manager
	public enum dsmid { 
		DSMID_CHECK_CONNECTION, 
		DSMID_NEEDTO1,
		DSMID_NEEDTO2,
		DSMID_NOMEM1,
		DSMID_NOMEM2,
		DSMID_DOWNLOADING,
		DSMID_YES,
		DSMID_NO,
		DSMID_OK
		};	
	/**
	 * Returns empty text here for every id, so the dialog messages and button labels are empty
	 * unless a subclass overrides it.
	 */
	public String getDownloaderMessageString(dsmid id) 
		{
			return "";
		}
	
	/**
	 * Affects only dialogs and downloads that start after it. While mUrlName is still null,
	 * onClick shows dialog 2 instead of downloading.
	 */
	public void configure(int packagesize, String url_name)
		{
			mMediaPackageSize = packagesize;
			mUrlName = url_name;
		}	
	
	/**
	 * Overwrites files/language with a single byte, the low eight bits of the char; write errors
	 * are ignored.
	 */
	public void forcelanguage(char language_id)
		{
			mContext = getApplication();
			mWritablePath = mContext.getFilesDir().getAbsolutePath();
			try {       
				FileOutputStream fOut = new FileOutputStream(mWritablePath + "/language", false);
				fOut.write(language_id);
				fOut.close();
				} catch (FileNotFoundException e) {   
				} catch (IOException e) {  
				}			
		}
		
    // this is where we do the first time downloading
    @Override protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
			mContext = getApplication();

		// GetPathInfo returns false only after it has shown dialog 1; the game then starts later,
		// from SetTheHogCopyResult.
		if (GetPathInfo(mContext) == false)
		{
			// failed to give us an answer, 
			// run the downloader
			m_downloading = true;
		}
		else
		{
			// let's get this started, we already have our data
			GameStart();
		}
	}
    
    /**
     * Also reached from SetTheHogCopyResult after a download, when the activity may already be
     * resumed.
     */
    protected void GameStart()
    {
		// SetPathInfo reads mWritablePath, mApkFilePath and the resource offset and length, which
		// are set by GetPathInfo or by the download.
		SetPathInfo();
		
		// creating the sound interface first
		m_sound_interface = new SoundInterface();
		// Init starts the feeder thread, which blocks until the track is playing.
		m_sound_interface.Init();
		
		// creating the view to play on
		mView = new GL2JNIView(this, false, 16, 8, m_sound_interface, mUrlHandler, getWindowManager().getDefaultDisplay());
		mFrame = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mFrame.setLayoutParams(parms);
		mFrame.addView(mView);
		mFrame.setGravity(RelativeLayout.CENTER_IN_PARENT);
		setContentView(mFrame);

		// calling move2fore event at the very end of the
		// initialization
		if (m_paused == false)
		{
			GL2JNILib.move2fore();
			mView.onResume();
			m_sound_interface.Pause(false);
		}
	
        // Cleared only now that mView and m_sound_interface exist, so onPause, onResume and
        // onDestroy start reaching them.
        m_downloading = false;
		
		// let's see if we are bought
		GL2JNILib.setbought(isauthorised());
    }
    
    @Override protected void onPause() {
        super.onPause();
		m_paused = true;
        if (m_downloading == false)
        {       	
			mView.onPause();
			m_sound_interface.Pause(true);
			GL2JNILib.move2bkgr();
        }
    }

    @Override protected void onResume() {
        super.onResume();
		m_paused = false;
        if (m_downloading == false)
        {       	
			GL2JNILib.move2fore();
			mView.onResume();
			m_sound_interface.Pause(false);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (m_downloading == false)
        {       	
			GL2JNILib.ondestroy();
        }
    }

    /**
     * Back is consumed and forwarded to native code instead of finishing the activity; every other
     * key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retvalue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            GL2JNILib.signalbackspace();
            retvalue = true;
        }
        else
        	retvalue =  super.onKeyDown(keyCode, event);
        return(retvalue);
	}
	
	/**
	 * Dialog 0 follows a download result of 0, dialog 1 follows missing assets, and dialog 2
	 * appears when no location has enough room or no URL is set. Dialogs 0 and 2, and the No
	 * button of dialog 1, end the process; Yes in dialog 1 goes to onClick below.
	 */
	@Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
	switch (id){
	case 0:
        AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
        builder0.setMessage(getDownloaderMessageString(dsmid.DSMID_CHECK_CONNECTION))
               .setCancelable(false)
               .setPositiveButton(getDownloaderMessageString(dsmid.DSMID_OK), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                   }
               });
		dialog = builder0.create();
		break;
	case 1:
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getDownloaderMessageString(dsmid.DSMID_NEEDTO1) + mMediaPackageSize + getDownloaderMessageString(dsmid.DSMID_NEEDTO2))
               .setCancelable(false)
               .setPositiveButton(getDownloaderMessageString(dsmid.DSMID_YES), this)
               .setNegativeButton(getDownloaderMessageString(dsmid.DSMID_NO),  new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                   }
               });
        // Kept so that onClick can dismiss it.
        m_download_start = builder1.create();
		dialog = m_download_start;
		break;
	case 2:
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(getDownloaderMessageString(dsmid.DSMID_NOMEM1) + mMediaPackageSize + getDownloaderMessageString(dsmid.DSMID_NOMEM2))
               .setCancelable(false)
               .setPositiveButton(getDownloaderMessageString(dsmid.DSMID_OK), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                   }
               });
		dialog = builder2.create();
		break;
	default:
		dialog = null;
		break;
	}
	return dialog;
  }	
	
/**
 * Created on the first call and reused afterwards. It can be cancelled with Back but not by
 * touching outside it, and the cancel goes to m_downloader.
 */
public ProgressDialog GetTheProgressDialog() 
{
	if (mProgressDialog == null)
	{
		mProgressDialog = ProgressDialog.show(this, "", getDownloaderMessageString(dsmid.DSMID_DOWNLOADING), true, true, m_downloader);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	return(mProgressDialog);
}
  
/**
 * Result 1 means the download finished: the downloader's total work becomes the resource length
 * and the game starts. Result 0 shows dialog 0, and any other value exits.
 */
public void SetTheHogCopyResult(int resultcode) {
	if (resultcode == 1)
	{
		mResFilelen = m_downloader.GetTotalWork();
		GameStart();
	}
	else if (resultcode == 0)
	{
		showDialog(0);
	}
	else
	{
		System.exit(0);
	}
}  
  
/**
 * Handles Yes in dialog 1. External storage under mExtMediaFilePath is tried first, then internal
 * files. A location qualifies only when its free blocks exceed the package size in blocks.
 */
@Override
public void onClick(DialogInterface dialog, int which) {
	m_download_start.dismiss();
	boolean found_path = false;
	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
	    mApkFilePath = mExtMediaFilePath + "/Assets.bin";
		StatFs mFlash = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		int availableBlocks = mFlash.getAvailableBlocks();
		int blockSize = mFlash.getBlockSize();
		if (blockSize > 0)
		{
			// Shifting by 20 turns the package size from megabytes into bytes. For 50 MB and
			// 4096-byte blocks, 52428800 / 4096 = 12800, so more than 12800 free blocks are
			// needed.
			if (availableBlocks > (mMediaPackageSize << 20) / blockSize)
			{
					new File(mExtMediaFilePath).mkdirs();
					found_path = true;
			}
		}
	}
	if (found_path == false)
	{
	    mApkFilePath = mWritablePath + "/Assets.bin";
		StatFs mFlash = new StatFs(mWritablePath);
		int availableBlocks = mFlash.getAvailableBlocks();
		int blockSize = mFlash.getBlockSize();
		if (blockSize > 0)
		{
			if (availableBlocks > (mMediaPackageSize << 20) / blockSize)
			{
				found_path = true;
			}
		}
	}
	
	if ((found_path) && (mUrlName != null))
	{
		m_downloader = new AssetsDownloader(GL2JNIActivity.this, new File(mApkFilePath), mUrlName);
		m_downloader.SetTotalWork(0);
		m_downloader.execute();
	}
	else
	{
		showDialog(2);
	}
}  
  
/**
 * Returns null here, so GetPathInfo gets no embedded asset range and looks for Assets.bin on disk.
 */
public AssetFileDescriptor getHog()
{
	return(null);
}
    
/**
 * Returns true when an embedded range of at least 100 bytes is given, leaving mApkFilePath at the
 * apk, or when a valid Assets.bin is found, with mApkFilePath pointing at it and mResFilelen
 * holding its length. Otherwise it shows dialog 1 and returns false.
 */
private boolean GetPathInfo(Context context)
{
	boolean result = true;
	mWritablePath = context.getFilesDir().getAbsolutePath();
	ApplicationInfo appInfo = context.getApplicationInfo();
	mApkFilePath = appInfo.sourceDir;
	
    // first we need to prepare to query the file 
    // descriptor of the apk if embedded
    try
    {
	    AssetFileDescriptor tmpAFD;
	    tmpAFD = getHog();
	    if (tmpAFD != null)
	    {
			mResOffset = tmpAFD.getStartOffset();
			mResFilelen = tmpAFD.getLength();
			tmpAFD.close();
	    }
    }
    catch (IOException e)
    {
    	mResFilelen = 0;
    }
    
    // checking if we have assets.bin in our structure
    if (mResFilelen < 100)
	{
	    String extmediastate = Environment.getExternalStorageState();
	    boolean _sd_accessible = false;
	    if (Environment.MEDIA_MOUNTED.equals(extmediastate) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extmediastate))
	    	_sd_accessible = true;
	    mResFilelen = 0;
	    mResOffset = 0;
	    mApkFilePath = mWritablePath + "/Assets.bin";
		if (CheckAssets(mApkFilePath) == false)
		{
			// we do not have the file yet at the usual place
			// setting the apk file path for the downloader
		    mExtMediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getClass().getPackage().getName() + "/files";
	
		    if (_sd_accessible) // sd exists
		    {
		    	mApkFilePath = mExtMediaFilePath + "/Assets.bin";
		    	if (CheckAssets(mApkFilePath) == false)
		    	{
		    		// so we don't have the file either on the SD
			    	showDialog(1);
			    	result = false;
		    	}
		    }
		    else
		    {
			    showDialog(1);
			    result = false;
		    }
		}
	}
	return(result);
}

public void SetPhoneSizeTh(float pixels_in_inches)
{
	mPhoneSizeTh = pixels_in_inches;
}

private void SetPathInfo()
{		   
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // Compares the display width in inches with mPhoneSizeTh. For example, 720 pixels at an xdpi
    // of 320 is 2.25 inches, which is below the default 5.0, so the flag is true.
    boolean _smallphone_f = (displaymetrics.widthPixels < displaymetrics.xdpi * mPhoneSizeTh);

	// getting android device id
    String android_device_code = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

	GL2JNILib.pathinfo(mWritablePath, mApkFilePath, mResOffset, mResFilelen, _smallphone_f, android_device_code);
}  

/**
 * The first four bytes hold the file length, little-endian. The file is accepted only when that
 * value is above 4 and equals the real length, which is then stored in mResFilelen. For example,
 * bytes 10 27 00 00 in hex give 10000, so the file must be exactly 10000 bytes. Any read error
 * rejects the file.
 */
private boolean CheckAssets(String filename)
{
	boolean result = false;
	int fulllen = 0;
	File assets = new File(filename);
	try
	{
		FileInputStream file1 = new FileInputStream(assets);
		for (int i=0;i<4;++i)
		{
			fulllen += (file1.read() << (i*8));
		}
		file1.close();
		if((fulllen > 4) && (fulllen == assets.length()))
		{
			result = true;
			mResFilelen = fulllen;
		}
	}
	catch (FileNotFoundException e)
	{
	}
	catch (IOException e)
	{
	}
	return(result);
}

/**
 * The request is "movie", one more character, a skip delay in milliseconds, then a slash and a
 * path. For "movie_2500/clips/intro.mp4" the first slash is at index 10, the delay is 2500, the
 * file is intro.mp4 and the raw resource is intro. Without a slash after index 6, native code is
 * told at once that the movie finished.
 */
private void PlayMovie(String urlname)
{
	int slash_index = 0;
	int strlen = urlname.length();
    while ((slash_index<strlen) && (urlname.charAt(slash_index) != '/'))
    	slash_index++;
    
    //checking if the request carries a skip delay before the movie path
    if ((slash_index > 6) && (slash_index < strlen))
    {
    	int skip_at_N_milisec = Integer.parseInt(urlname.substring(6, slash_index));
    	// Delays under 100 ms are raised to 100, so a touch right at the start does not end the
    	// movie.
    	if (skip_at_N_milisec < 100)
    		skip_at_N_milisec = 100;
		mSkipTime = SystemClock.uptimeMillis() + skip_at_N_milisec;
				
		String moviename = urlname.substring(urlname.lastIndexOf('/')+1);    	
		String movieresname = urlname.substring(urlname.lastIndexOf('/')+1, urlname.lastIndexOf('.'));    	
			
		// checking if we have the movie in internal memory yet
		String internalfilename =  mWritablePath + '/' + moviename;			
		File internalfile = new File(internalfilename);
		// The raw resource is copied into internal files in 32 KB chunks only when no copy exists
		// yet. A missing resource or a copy error ends the request through onmoviefinish.
		if (internalfile.exists() == false)
		{
			// we do not have the file internally yet
			// let's copy it from resources
		    int bufferSize = 32768;
		    byte[] buffer = new byte[bufferSize];
		    String packagename = getClass().getPackage().getName();
			String catname = "raw";
			int resourceid = getResources().getIdentifier(movieresname, catname, packagename);
			if (resourceid == 0)
		    	{GL2JNILib.onmoviefinish();return;}
		
			try 
			{
				BufferedInputStream bufferedInput = new BufferedInputStream(getResources().openRawResource(resourceid));
				FileOutputStream fOut = mContext.openFileOutput(moviename, MODE_WORLD_READABLE);
				int len;
				do
				{
					len = bufferedInput.read(buffer, 0, bufferSize);
					if (len > 0)
					{
						fOut.write(buffer, 0, len);
					}
				} while(len > 0);
				fOut.close();
				bufferedInput.close();
			}
			catch (IOException e)
			{
		        Log.d("MovieCopier", "Error: " + e);
		        GL2JNILib.onmoviefinish();
		        return;
			}
			catch (Resources.NotFoundException e)
			{
		        Log.d("MovieCopier", "Error: " + e);
		        GL2JNILib.onmoviefinish();
				return;
			}
		}	
		Uri uri = Uri.parse(internalfilename);
		
     	// The player is created once and reused; EndOfMovie removes it from mFrame so it can be
     	// added again here.
     	if (mVideoView == null)
     	{
     		mVideoView = new MyVideoPlayer(mContext, this);
	        mVideoView.setOnCompletionListener(mVideoView);
	        mVideoView.setOnErrorListener(mVideoView);
     	}
	
     	RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	parms.addRule(RelativeLayout.CENTER_IN_PARENT);
     	mFrame.addView(mVideoView, parms);
     	mVideoView.setVideoURI(uri);
     	mVideoView.requestFocus();
     	mVideoView.setVisibility(View.VISIBLE);
     	// The GL view stays hidden while the movie plays, and EndOfMovie shows it again.
     	mView.setVisibility(View.INVISIBLE);
     	mVideoView.start();
     	_playing_a_movie = true;
    }
    else
    {
        GL2JNILib.onmoviefinish();
    }
}

/**
 * Touches before mSkipTime, or when no movie is playing, are ignored.
 */
public void MovieSkipRequest()
{
	if ((SystemClock.uptimeMillis() >= mSkipTime) && (_playing_a_movie == true))
		EndOfMovie();
}
	
/**
 * Reached from a skip touch, from completion or from a playback error; in each case native code
 * receives onmoviefinish.
 */
public void EndOfMovie()
{
	mVideoView.stopPlayback();
	mView.requestFocus();
	mFrame.removeView(mVideoView);
	mVideoView.setVisibility(View.INVISIBLE);
	mView.setVisibility(View.VISIBLE);
	_playing_a_movie = false;
	GL2JNILib.onmoviefinish();
}

/**
 * Forwards every touch as a skip request and consumes it, and ends the movie on completion or on
 * error.
 */
class MyVideoPlayer extends VideoView implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	GL2JNIActivity _owner;
	public MyVideoPlayer(Context context, GL2JNIActivity owner) {
		  super(context);
		  _owner = owner;
		}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		_owner.MovieSkipRequest();
		return(true);
	}
	
	public void onCompletion(MediaPlayer mp) {
		_owner.EndOfMovie();
    }
	
	/**
	 * Returning true marks the error as handled, so the completion listener is not called as well.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		_owner.EndOfMovie();
		return(true);
	}
}

/**
 * Purchase counts as granted whenever files/auth can be opened, whatever the file contains.
 */
private boolean isauthorised()
			{
				boolean result = false;
				mContext = getApplication();
				mWritablePath = mContext.getFilesDir().getAbsolutePath();
				try {              
					FileInputStream fIn = new FileInputStream(mWritablePath + "/auth");
					fIn.close();
					result = true;
					} catch (FileNotFoundException e) {   
					} catch (IOException e) {  
					}			
					return(result);
			}
/**
 * Writes a single 'x' to files/auth, overwriting it; if this fails the error is ignored and the
 * app stays unbought.
 */
private void setauthorised()
			{
				mContext = getApplication();
				mWritablePath = mContext.getFilesDir().getAbsolutePath();
				try {       
					FileOutputStream fOut = new FileOutputStream(mWritablePath + "/auth", false);
					fOut.write('x');
					fOut.close();
					} catch (FileNotFoundException e) {   
					} catch (IOException e) {  
					}			
			}
}
