/*
 * Game activity that supplies the shared base activity with its native library, download size and
 * URL, bundled raw data resource and localized downloader texts. onCreate loads the library and
 * calls configure before the base onCreate, so those settings are in place when the base activity
 * starts.
 */
package com.evtato.monsterTrouble;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import com.altetia.GL2JNIActivity;

public class TheGame extends GL2JNIActivity
{
	final int mMediaPackageSize=220;
	
	final String mUrlName="http://downloads.example/DataFiles/MtAssetsVf.bin";
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		System.loadLibrary("MonsterTrouble");
		super.configure(mMediaPackageSize,mUrlName);
		super.onCreate(icicle);
	}
	@Override
	public AssetFileDescriptor getHog()
	{
		// Opens the raw resource packed inside the app as a file descriptor.
		return getApplication().getResources().openRawResourceFd(R.raw.hog);
	}
	@Override
	public String getDownloaderMessageString(GL2JNIActivity.dsmid id)
	{
		String msg;
		switch(id)
		{
		// Only the OK text is fixed rather than taken from resources; ids with no case give an
		// empty string.
		case DSMID_OK:
			msg="Ok";
			break;
		case DSMID_CHECK_CONNECTION:
			msg=getString(R.string.check_connection);break;
		case DSMID_NEEDTO1:
			msg=getString(R.string.needto1);break;
		case DSMID_NEEDTO2:
			msg=getString(R.string.needto2);break;
		case DSMID_NOMEM1:
			msg=getString(R.string.nomem1);break;
		case DSMID_NOMEM2:
			msg=getString(R.string.nomem2);break;
		case DSMID_DOWNLOADING:
			msg=getString(R.string.downloading);break;
		case DSMID_YES:
			msg=getString(R.string.yes);break;
		case DSMID_NO:
			msg=getString(R.string.no);break;
		default:
			msg="";break;
		}
		return msg;
	}

}
