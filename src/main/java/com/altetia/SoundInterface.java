/*
 * Streams native-mixed audio to a 22050 Hz stereo 16-bit AudioTrack. The feeder thread started by
 * Init loops forever: it blocks in lockonsilence while sound is off, then asks native code to fill
 * a 1024-short buffer and writes that buffer to the track. PlayOrStop plays only when focus is
 * held and sound is not paused, and wakes the feeder with notifyAll.
 */
package com.altetia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundInterface {
	AudioTrack track;
	public SoundInterface()
	{
	// The track buffer is the platform minimum for this format.
	int min = AudioTrack.getMinBufferSize(22050, 
	                            AudioFormat.CHANNEL_OUT_STEREO,
	                            AudioFormat.ENCODING_PCM_16BIT);
	track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050,
	              AudioFormat.CHANNEL_OUT_STEREO,
	              AudioFormat.ENCODING_PCM_16BIT,
	              min,
	              AudioTrack.MODE_STREAM);                        
	audioformat = track.getAudioFormat();            
	sample_rate= track.getSampleRate(); 
	channels = track.getChannelCount();
	}
	
	public void Init()
		{
		isplaying = false;
		feederthread = new SoundFeederProcess();
		feederthread.SetOwner(this);
		new Thread(feederthread).start();									
		}
	
	public void TrackFeed()
			{
         		lockonsilence();
         		GL2JNILib.mixaudio(buffer, buffer.length);
				track.write(buffer,0,buffer.length);
			}

	public synchronized void lockonsilence()
	{
		// The flag is checked again after each wake-up, so an interrupt or a spurious wake-up
		// leaves the thread waiting.
		while (isplaying == false)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

    public class SoundFeederProcess implements Runnable {
		SoundInterface _owner;
		public void SetOwner(SoundInterface owner)
		{
		_owner = owner;
		}
      	public void run() 
      	{
       		while (true)
       		{
       			_owner.TrackFeed();
       		}
      	}
	}
    
	SoundFeederProcess feederthread;
	boolean isplaying;
	/**
	 * Starts false, so nothing plays until HasFocus(true) has also been called.
	 */
	boolean hasfocus;
	boolean ispaused;
	int audioformat;
	int sample_rate ;
	int channels;
    /**
     * 1024 shorts are 512 stereo frames, about 23 ms at 22050 Hz.
     */
    short[] buffer = new short[1024];
	
	public void Play()
	{
		track.play();
	}
	
	public void Stop()
	{
		track.stop();
	}
	
	public void HasFocus(boolean hasfocus)
	{
		this.hasfocus = hasfocus;
		PlayOrStop();
	}
	
	public void Pause(boolean _pause)
	{
		ispaused = _pause;
		PlayOrStop();
	}
	
	public synchronized void PlayOrStop()
		{
			if (isplaying)
			{
				if ((hasfocus == false) || (ispaused == true))
				{
					Stop();
					isplaying = false;
				}
			}
			else
			{
				if ((hasfocus) && (ispaused == false))
				{
					Play();
					isplaying = true;
					notifyAll();
				}
			}
		}	
}
