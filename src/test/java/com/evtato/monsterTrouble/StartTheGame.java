/*
 * Passes whenever the launch does not throw, since nothing is asserted; what it prints depends on
 * whether the files folder already holds valid data.
 */
package com.evtato.monsterTrouble;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.altetia.ShadowGL2JNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: launches TheGame as Android's launcher does, under Robolectric, and prints what the
// screen shows and what the engine stand-in was handed.
@RunWith(RobolectricTestRunner.class)
public class StartTheGame {
	@Test
	public void start()
	{
		TheGame game = Robolectric.buildActivity(TheGame.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Without valid data the launch stops at the download question, so its text is printed.
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			// Only buttons the dialog shows are printed; hidden ones are skipped.
			for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
				if (((AlertDialog) dialog).getButton(button).getVisibility() == android.view.View.VISIBLE)
					System.out.println("Button: " + ((AlertDialog) dialog).getButton(button).getText());
		}
		else
			System.out.println("Screen: " + game.getWindow().getDecorView().findViewById(android.R.id.content));
		// frames counts the engine's step calls, one per drawn frame.
		System.out.println("Engine was handed: " + ShadowGL2JNILib.calls + ", frames: " + ShadowGL2JNILib.frames);
	}
}
