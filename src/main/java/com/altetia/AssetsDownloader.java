/*
 * Downloads a URL into a local file on a background thread and reports progress and the final
 * result to the owner activity through a Handler. execute starts a thread whose run calls
 * doInBackground, then posts a finish message carrying 1 for success, 2 for cancel or 0 for
 * failure. The handler, bound to the thread that built this object, updates the dialog's
 * percentage text or, on finish, dismisses the dialog, hands the result to the owner and marks
 * completion, which wakes WaitForCompletion. Dialog clicks or cancel set a flag that the download
 * loop checks after each chunk.
 */
package com.altetia;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AssetsDownloader implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,Runnable
{
	GL2JNIActivity mOwner;
	File mFileToWrite;
	URL mUrl;
	long mTotalwork;
	boolean mCancelled;
	boolean mCompleted;
	final Handler mHandler =new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 of 0 is a progress update and any other value is the finish message; late
			// progress messages are ignored once completion is set.
			if(msg.arg1 == 0)
			{
				//update progress
				if(!isComplete())
				{
					mOwner.GetTheProgressDialog().setMessage(mOwner.getDownloaderMessageString(GL2JNIActivity.dsmid.DSMID_DOWNLOADING)+msg.arg2+"%");
				}
			}
			else
			{
				//completed
				mOwner.GetTheProgressDialog().dismiss();
				mOwner.SetTheHogCopyResult(msg.arg2);
				setComplete();
			}
		}
	};
	public AssetsDownloader(GL2JNIActivity owner,File file,String url)
	{
		mOwner=owner;
		mFileToWrite=file;
		try
		{
			mUrl=new URL(url);
		}
		catch(MalformedURLException exc)
		{
			
		}
		mCancelled=false;
		mCompleted=false;
	}
	public void SetTotalWork(long totalwork)
	{
		mTotalwork=totalwork;
	}
	public long GetTotalWork()
	{
		return mTotalwork;
	}
	public void execute()
	{
		mOwner.GetTheProgressDialog();

		(new Thread(this)).start();//and eventually becomes run().
	}
	@Override
	public synchronized void onClick(DialogInterface dialog, int which)
	{
		// Any dialog button counts as a cancel; the current chunk is still written before the loop
		// notices the flag.
		mCancelled=true;
	}
	@Override
	public synchronized void onCancel(DialogInterface dialog)
	{
		mCancelled=true;
	}
	public synchronized boolean isCancelled()
	{
		return mCancelled;
	}
	public synchronized void setComplete()
	{
		mCompleted=true;
		notifyAll();
	}
	public synchronized boolean isComplete()
	{
		return mCompleted;
	}
	//Runnable
	@Override
	public void run()
	{
		int result=doInBackground();
		Message msg=mHandler.obtainMessage();
		msg.arg1=1;//finished
		msg.arg2=result;
		mHandler.sendMessage(msg);
	}
	/**
	 * Must not be called on the handler's thread, since setComplete only runs when that thread
	 * handles the finish message.
	 */
	public synchronized void WaitForCompletion()
	{
		while(!isComplete())
		{
    		// Interrupts are swallowed and the wait resumes until setComplete's notifyAll.
    		try {wait();} catch (InterruptedException e) {}
		}
	}
	//background thread 
	protected Integer doInBackground()
	{
		FileOutputStream fos=null;
		BufferedInputStream bis=null;
		try
		{
			byte[] buffer=new byte[32768];
			long totalread=0;			
			int bytesread;
			int percent_advance=0;
			fos=new FileOutputStream(mFileToWrite,false);
			URLConnection ucon=mUrl.openConnection();
			InputStream is=ucon.getInputStream();
			bis=new BufferedInputStream(is);
			// Zero means the size header has not been read yet.
			mTotalwork=0;//unknown until the four bytes are written.
			do
			{
				bytesread=bis.read(buffer,0,buffer.length);
				if(bytesread > 0)
				{
					//File has 4 bytes containing the total size right in front.
					//We write them anyway, read them back for the first time and then reopen for writing-append at the end
					//After done, we check if the number of bytes read matches the size.
					fos.write(buffer,0,bytesread);
					totalread+=bytesread;
					if(mTotalwork==0)
					{
						// Once more than four bytes are on disk, they are read back as a
						// little-endian size, for example bytes 0x10, 0x27, 0, 0 give 10000.
						if(totalread>4)
						{
							//read the four bytes
							fos.close();
							FileInputStream fs=new FileInputStream(mFileToWrite);
							for(int ii=0;ii<4;ii++)
							{
								int li=fs.read();
								mTotalwork+=(li<<(8*ii));
							}
							fs.close();
							fos=new FileOutputStream(mFileToWrite,true);
						}
					}
					else
					{
						// For example, 5000 of 10000 bytes gives 50; a message is sent only when
						// the percentage changes.
						int advance=(int)(100*totalread/mTotalwork);
						if(advance > 100)
							break;
						if(advance<0)
							advance=0;
						if(advance != percent_advance)
						{
							publishProgress(advance);
							percent_advance=advance;
						}
					}
				}
				else
					break;
				if(isCancelled())
				{
					fos.close();
					return 2; //cancelled
				}
			}while(bytesread>0);
			fos.close();
			// Success needs the byte count, header included, to equal the stored size exactly;
			// anything else returns 0.
			if(totalread>4)
			{
				if(totalread==mTotalwork)
					return 1;//finished
			}
		}
		catch(IOException exc)
		{
			Log.d("AssetsDownloader", "Error: " + exc);
		}
		finally
		{
			try {if(fos!=null) fos.close();} catch (IOException e) {}
			try {if(bis!=null) bis.close();} catch (IOException e) {}
		}
		return 0;//failed
	}
	
	/**
	 * Called on the background thread; the message is handled on the handler's thread.
	 */
	public void publishProgress(int advance)
	{
		Message msg=mHandler.obtainMessage();
		msg.arg1=0;//in progress
		msg.arg2=advance;
		mHandler.sendMessage(msg);
	}
}
