/*
 * Stand-in for the billing library's purchase activity, whose billing service is not rebuilt here:
 * it answers unpaid (a result other than 1) and finishes. Only a test's own call can make a
 * purchase succeed.
 */
package com.evtato.ameba;

import android.app.Activity;
import android.os.Bundle;

public class EvtatoAppForAmebaActivity extends Activity {
	@Override protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setResult(RESULT_CANCELED);
		finish();
	}
}
